/*
 * Holds one fixed web app id string as a public static constant.
 */
package cn.com.torlario.constant;

public class YUAppConstants {
    //web应用的id
    public static final String webappId = "pgkeyboard";
}
