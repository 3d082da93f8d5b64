package me.mitador.circularslider;

// @formatter:off
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int angle = 2130968621;
        public static final int border_color = 2130968645;
        public static final int border_gradient_colors = 2130968646;
        public static final int border_thickness = 2130968647;
        public static final int start_angle = 2130969058;
        public static final int thumb_color = 2130969137;
        public static final int thumb_image = 2130969138;
        public static final int thumb_size = 2130969139;
    }

    public static final class id {
        private id() {}

        public static final int circular = 2131296351;
    }

    public static final class layout {
        private layout() {}

        public static final int demo_slider = 2131492952;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689528;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CircularSlider = new int[]{2130968621, 2130968645, 2130968646, 2130968647,
                2130969058, 2130969137, 2130969138, 2130969139};
        public static final int CircularSlider_angle = 0;
        public static final int CircularSlider_border_color = 1;
        public static final int CircularSlider_border_gradient_colors = 2;
        public static final int CircularSlider_border_thickness = 3;
        public static final int CircularSlider_start_angle = 4;
        public static final int CircularSlider_thumb_color = 5;
        public static final int CircularSlider_thumb_image = 6;
        public static final int CircularSlider_thumb_size = 7;
    }
}
