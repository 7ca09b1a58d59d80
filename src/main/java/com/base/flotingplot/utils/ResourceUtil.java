/*
 * Looks up the calling app's Android resources by name: most methods pass a name and a type such
 * as "layout" or "string" to Resources.getIdentifier under context.getPackageName(), and a few
 * read arrays or indexes from the generated R$styleable class by reflection. getString,
 * getDrawable and getColor first resolve the id through the matching lookup here and then load the
 * value. getScreenOrientation stands apart, turning display rotation and pixel size into an
 * ActivityInfo orientation constant. Each public method first calls PatchProxy.proxy and, when the
 * result isSupported, returns result.result in place of its own work.
 */
package com.base.flotingplot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

import java.lang.reflect.Field;

public class ResourceUtil {

    /**
     * Equals the 0 that getIdentifier returns for an unknown name, so callers see a null context
     * and a missing resource the same way.
     */
    private static final int DEFAULT_RES_VALUE = 0;
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Returns one of the four ActivityInfo SCREEN_ORIENTATION constants for the default display;
     * rotation counts from the device's natural orientation, so ROTATION_0 means portrait on a
     * phone but landscape on a tablet, and comparing width and height tells the two apart.
     */
    public static int getScreenOrientation(Activity activity) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{activity}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000262, new Class[]{Activity.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The device counts as naturally portrait when an unturned or upside-down screen is taller
        // than wide, or a quarter-turned screen is wider than tall; for example a phone at
        // ROTATION_90 reporting 2340 by 1080 pixels is wider than tall, so the first switch gives
        // SCREEN_ORIENTATION_LANDSCAPE.
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0|| rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90|| rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                // getRotation returns one of the four ROTATION constants, so this default only
                // falls back to the branch's natural orientation.
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Reached for naturally landscape screens and for square ones, where equal width and
            // height fail both tests; here a quarter turn means portrait, so a tablet at
            // ROTATION_0 reporting 2560 by 1600 gives LANDSCAPE and the same tablet at
            // ROTATION_270 gives REVERSE_PORTRAIT.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    /**
     * Returns the id of the layout called resourceName in the app's own package; getIdentifier
     * also accepts a full package:type/name string, in which case the type and package given here
     * act only as defaults.
     */
    public static int getLayoutId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000263, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "layout",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    /**
     * Resolves the id through getStringId first, so an unknown name or a null context returns null
     * before context is used; a failure while loading the text is caught and also gives null.
     */
    public static String getString(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000264, new Class[]{Context.class, String.class},
                String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        int id = getStringId(context, resourceName);
        if (id == 0) {
            return null;
        }
        try {
            return context.getString(id);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same lookup as the plain getString, then context.getString fills the placeholders from
     * formatArgs; a mismatch such as a %d placeholder given a String throws inside the try and
     * returns null.
     */
    public static String getString(Context context, String resourceName, Object... formatArgs) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName, formatArgs}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000265,
                new Class[]{Context.class, String.class, Object[].class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        int id = getStringId(context, resourceName);
        if (id == 0) {
            return null;
        }
        try {
            return context.getString(id, formatArgs);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the string id, or 0 when the name is unknown or context is null; both getString
     * overloads test for this 0 before loading.
     */
    public static int getStringId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000266, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "string",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    /**
     * Looks under the "drawable" type and returns 0 for an unknown name or a null context.
     */
    public static int getDrawableId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000267, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "drawable",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    /**
     * Unlike getString there is no zero check: an unknown name passes id 0 to Context.getDrawable,
     * which throws Resources.NotFoundException rather than returning null.
     */
    public static Drawable getDrawable(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000268, new Class[]{Context.class, String.class},
                Drawable.class);
        if (result.isSupported) {
            return (Drawable) result.result;
        }
        return context.getDrawable(getDrawableId(context, resourceName));
    }

    public static int getStyleId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000269, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "style",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    /**
     * Asks getIdentifier for the "styleable" type; the declare-styleable arrays and attribute
     * indexes themselves are read from R$styleable by the reflective methods further down.
     */
    public static int getStyleableId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000270, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "styleable",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    /**
     * Looks under the "anim" type for view animations, kept apart from the "animator" type
     * searched by getAnimatorId.
     */
    public static int getAnimId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000271, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "anim",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    public static int getId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000272, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "id",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    public static int getColorId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000273, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "color",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    /**
     * context must not be null here; an unknown name yields id 0, for which Resources.getColor
     * throws Resources.NotFoundException.
     */
    public static int getColor(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000274, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        int id = getColorId(context, resourceName);
        return context.getResources().getColor(id);
    }

    public static int getDimenId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000275, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "dimen",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    public static int getAttrId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000276, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            Resources resources = context.getResources();
            return resources.getIdentifier(resourceName, "attr",
                    context.getPackageName());
        }
        return DEFAULT_RES_VALUE;
    }

    /**
     * Reads a declare-styleable int array by reflection from the generated R$styleable class of
     * the app's package, where name is the array's field name.
     */
    public static int[] getResourceDeclareStyleableIntArray(Context context,String name){
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, name}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000277, new Class[]{Context.class, String.class},
                int[].class);
        if (result.isSupported) {
            return (int[]) result.result;
        }
        try {
            // Loads with initialization and the context's class loader, so R$styleable is found in
            // the app's loader even when this class came from another; the field must be a public
            // static int[].
            Class<?> cls = Class.forName(context.getPackageName()+ ".R$styleable", true, context.getClassLoader());
            Field field = cls.getField(name);
            // A static field needs no instance, hence null; a missing class or field, a field that
            // is not an int[], or a null context all end in the catch and return null.
            return (int[]) field.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Gives the same array as getResourceDeclareStyleableIntArray but loads R$styleable through
     * this class's own loader and finds the field by scanning every public field for an exact
     * name.
     */
    public static int[] getStyleableIntArray(Context context,String name){
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, name}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000278, new Class[]{Context.class, String.class},
                int[].class);
        if (result.isSupported) {
            return (int[]) result.result;
        }
        try {
            Class<?> cls = Class.forName(context.getPackageName() + ".R$styleable");
            Field[] declaredFields = cls.getFields();
            for (Field field : declaredFields) {
                if (field.getName().equals(name)) {
                    return (int[]) field.get(null);
                }
            }
            // A name with no matching field returns null without printing, while a thrown failure
            // prints its stack trace and falls through to the final null.
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an attribute's index within a declare-styleable array, read from the generated
     * constant named arrayResName_attrName; for example "FloatView" and "radius" look for the
     * field FloatView_radius.
     */
    public static int getStyleableFieldId(Context context, String arrayResName, String attrName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, arrayResName, attrName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000279,
                new Class[]{Context.class, String.class, String.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        String className = context.getPackageName() + ".R$styleable";
        String fieldName = arrayResName + "_" + attrName;
        try {
            Class<?> cls = Class.forName(className);
            Field[] fields = cls.getFields();
            for (Field field : fields) {
                String name = field.getName();
                if (name.equals(fieldName)) {
                    // The index points into the int[] that getStyleableIntArray returns for
                    // arrayResName, as used with TypedArray getters.
                    return field.getInt(null);
                }
            }
        } catch(Throwable e){
            e.printStackTrace();
        }
        // Reached when no field has that name or the reflective lookup throws.
        return DEFAULT_RES_VALUE;
    }

    /**
     * Looks under the "animator" type for property animation resources; with no null check and no
     * 0 fallback, context must be non-null here.
     */
    public static int getAnimatorId(Context context, String resourceName) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, resourceName}, null,
                "com.base.flotingplot.utils.ResourceUtil", true, 10000280, new Class[]{Context.class, String.class},
                int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        return context.getResources().getIdentifier(resourceName, "animator",
                context.getPackageName());
    }
}
