import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * Rewrites android.support.* references to androidx.* (classes, layouts, manifest) in every
 * .aar of the given directory, in place - what Gradle's android.enableJetifier=true does.
 * usage: java -cp <jetifier-processor + deps> tools/Jetify.java <dir with .aar files>
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // (config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        //  allowAmbiguousPackages, stripSignatures, dataBindingVersion)
        Processor processor = Processor.Companion.createProcessor3(
                config, false, false, true, false, false, null);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            File out = new File(aar.getPath() + ".jetified");
            processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, true);
            if (out.isFile()) {
                Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
