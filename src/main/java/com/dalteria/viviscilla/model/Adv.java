/*
 * Read-only advert fields: id, typology, banner image URL and banner link. The class offers no way
 * to set them.
 */
package com.dalteria.viviscilla.model;

public class Adv {

    private Long id;
    private String typology;
    private String bannerImageUrl;
    private String bannerLink;

    public Long getId() {
        return id;
    }

    public String getTypology() {
        return typology;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getBannerLink() {
        return bannerLink;
    }

}
