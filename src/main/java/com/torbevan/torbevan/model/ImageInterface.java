/*
 * Exposes a single image URL; Image returns its large-size URL through it.
 */
package com.torbevan.torbevan.model;

public interface ImageInterface {

    String getImageNormalUrl();
}
