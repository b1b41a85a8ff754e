/*
 * Looks up resource ids by name and type in the host package, and reads strings through a
 * statically held application context. init must run before any other method, because every lookup
 * goes through the static context and packageName. The typed getters differ only in the resource
 * type they pass to getResourceId.
 */
package cn.m4399.common.utils;

import android.content.Context;

public class ResourceUtils {
    private static Context context;
    private static String packageName;

    public static void init(Context applicationContext) {
        // The application context is stored rather than the argument, so the static field does not
        // keep an Activity alive.
        context = applicationContext.getApplicationContext();
        packageName = applicationContext.getPackageName();
    }

    public static int getBoolId(String boolName) {
        return getResourceId(boolName, "bool");
    }

    public static int getColorId(String colorName) {
        return getResourceId(colorName, "color");
    }

    public static int getDimenId(String dimenName) {
        return getResourceId(dimenName, "dimen");
    }

    public static int getDrawableId(String drawableName) {
        return getResourceId(drawableName, "drawable");
    }

    public static int getViewId(String idName) {
        return getResourceId(idName, "id");
    }

    public static int getIntegerId(String integerName) {
        return getResourceId(integerName, "integer");
    }

    public static int getLayoutId(String layoutName) {
        return getResourceId(layoutName, "layout");
    }

    public static int getStringId(String stringName) {
        return getResourceId(stringName, "string");
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getStringByName(String stringName) {
        return context.getString(getStringId(stringName));
    }

    public static int getStyleId(String styleName) {
        return getResourceId(styleName, "style");
    }

    public static String getStringByKey(String key) {
        return context.getString(getStringId(key));
    }

    /**
     * Resolves by name at run time and returns 0 when packageName has no resource of that name and
     * type.
     */
    private static int getResourceId(String resName, String defType) {
        return context.getResources().getIdentifier(resName, defType, packageName);
    }

    public static int getAttrId(String attrName) {
        return getResourceId(attrName, "attr");
    }

    public static String getStringById(int stringId) {
        return context.getString(stringId);
    }
}
