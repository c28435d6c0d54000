// Stand-in for the io.dcloud app runtime's StandardFeature: the base of JS features.
package io.dcloud.common.DHInterface;

public class StandardFeature {
    public void dispose(String appid) {
    }
}
