/*
 * Loads the asset named by the given web app id plus ".properties" into a new instance on every
 * getInstance call and answers key lookups from it; a missing or unreadable asset throws
 * IllegalStateException wrapping the IOException.
 */
package cn.com.torlario.constant;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class YUConfiguration {
    private final Properties properties = new Properties();

    public static YUConfiguration getInstance(Context context, String webappId) {
        YUConfiguration configuration = new YUConfiguration();
        try (InputStream in = context.getAssets().open(webappId + ".properties")) {
            configuration.properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return configuration;
    }

    public String getProperty(String key) {
        // Gives null for a key the file does not define.
        return properties.getProperty(key);
    }
}
