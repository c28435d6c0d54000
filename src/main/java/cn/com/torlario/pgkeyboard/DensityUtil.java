/*
 * Converts pixel sizes to density-independent pixels.
 */
package cn.com.torlario.pgkeyboard;

import android.content.Context;

public class DensityUtil {
    //px转dp，按屏幕密度四舍五入
    public static int px2dip(Context context, float pxValue) {
        // At density 2.0, 45px gives 22.5, which rounds to 23.
        return Math.round(pxValue / context.getResources().getDisplayMetrics().density);
    }
}
