/*
 * Turns ad network source names and numeric ad type codes into fixed labels. normalizeSourceName
 * maps a raw name, in any letter case, to a lower-case canonical name. getSourceId turns that name
 * into a numeric ID, and getSourceName turns the ID back into a name. The getAdType methods map an
 * ad type code, and optionally a template style and config, to a display label. Every method is
 * static and keeps no state, so callers can use them in any order. getSourceId and
 * getAdTypeDetailWithConfig should get names that have already been through normalizeSourceName.
 */
package com.lorradex.ads;

import android.text.TextUtils;

import com.lorradex.config.AdConfig;

@com.lorradex.meta.ClassInfo(values = {0, 1, 1540, 27})
public final class AdPlatformMapper {

    /**
     * 将原始 source 名称规范化为标准名称
     *
     * @param source 广告平台名称（原始名称）
     * @return 规范化后的广告平台名称
     */
    public static String normalizeSourceName(String source) {
        // Null and empty input are returned as they are, so a null source stays null instead of
        // throwing.
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        // Each known name is matched without regard to case and returned in lower case, so "AdMob"
        // and "ADMOB" both become "admob".
        if (source.equalsIgnoreCase("gdt")) {
            return "gdt";
        } else if (source.equalsIgnoreCase("admob")) {
            return "admob";
        } else if (source.equalsIgnoreCase("pangle")) {
            return "pangle";
        } else if (source.equalsIgnoreCase("mintegral")) {
            return "mintegral";
        } else if (source.equalsIgnoreCase("unity")) {
            return "unity";
        } else if (source.equalsIgnoreCase("baidu")) {
            return "baidu";
        } else if (source.equalsIgnoreCase("ks")) {
            return "ks";
        } else if (source.equalsIgnoreCase("#")) {
            return "#";
        } else if (source.equalsIgnoreCase("klevin")) {
            return "klevin";
        } else if (source.equalsIgnoreCase("xiaomi")) {
            return "xiaomi";
        }
        // An unknown name is returned with its case unchanged, so getSourceId will give -1 for it.
        return source;
    }

    /**
     * 根据规范化后的 source 名称获取对应的平台ID
     *
     * @param normalizedSource 规范化后的广告平台名称
     * @return 平台ID，0 表示名称为空，-1 表示未知平台
     */
    public static int getSourceId(String normalizedSource) {
        // Null or empty gives 0, which is kept apart from -1 for a name that is present but
        // unknown.
        if (TextUtils.isEmpty(normalizedSource)) {
            return 0;
        }
        // gdt and admob are matched by a case-sensitive prefix, so "gdt_x" gives 3 but "GDT" gives
        // -1. The remaining names are matched exactly without regard to case. Running the name
        // through normalizeSourceName first gives the same ID for any letter case.
        if (normalizedSource.startsWith("gdt")) {
            return 3;
        } else if (normalizedSource.startsWith("admob")) {
            return 2;
        } else if (normalizedSource.equalsIgnoreCase("pangle")) {
            return 1;
        } else if (normalizedSource.equalsIgnoreCase("mintegral")) {
            return 4;
        } else if (normalizedSource.equalsIgnoreCase("unity")) {
            return 5;
        } else if (normalizedSource.equalsIgnoreCase("baidu")) {
            return 6;
        } else if (normalizedSource.equalsIgnoreCase("ks")) {
            return 7;
        } else if (normalizedSource.equalsIgnoreCase("#")) {
            return 8;
        } else if (normalizedSource.equalsIgnoreCase("klevin")) {
            return 9;
        } else if (normalizedSource.equalsIgnoreCase("xiaomi")) {
            return 10;
        }
        return -1;  // 未知平台
    }


    /**
     * 根据平台 ID 获取平台名称
     *
     * @return 平台名称，-1 为 "custom"，未知 ID 为空字符串
     */
    public static String getSourceName(int sourceId) {
        // Reverses getSourceId for IDs 1 to 10, so getSourceName(getSourceId("pangle")) gives
        // "pangle". The -1 for an unknown name becomes "custom", and any other ID, including 0,
        // becomes the empty string.
        if (sourceId == 3) {
            return "gdt";
        } else if (sourceId == 2) {
            return "admob";
        } else if (sourceId == 1) {
            return "pangle";
        } else if (sourceId == 4) {
            return "mintegral";
        } else if (sourceId == 5) {
            return "unity";
        } else if (sourceId == 6) {
            return "baidu";
        } else if (sourceId == 7) {
            return "ks";
        } else if (sourceId == 8) {
            return "#";
        } else if (sourceId == 9) {
            return "klevin";
        } else if (sourceId == 10) {
            return "xiaomi";
        } else if (sourceId == -1) {
            return "custom";
        }
        return "";
    }

    /**
     * 获取广告类型名称
     */
    public static String getAdTypeName(int adType) {
        // Codes 3 and 4 share the Splash label. Code 6 and any other unlisted code fall to
        // "UnKnow".
        switch (adType) {
            case 1:
                return "Banner";
            case 2:
                return "Interstitial";
            case 3:
            case 4:
                return "Splash";
            case 5:
                return "Native";
            case 7:
                return "RewardVideo";
            case 8:
                return "FullVideo";
            case 9:
                return "Draw";
            case 10:
                return "InterstitialFull";
            default:
                return "UnKnow";
        }
    }

    /**
     * 获取广告详细类型标识
     *
     * @param adType        广告类型
     * @param templateStyle 模板样式
     * @return 详细类型标识字符串
     */
    public static String getAdTypeDetail(int adType, int templateStyle) {
        // Unlike getAdTypeName, an unmatched case here returns null instead of "UnKnow", so
        // callers must handle null.
        switch (adType) {
            case 1:
                return "Banner";
            case 2:
                return "Interstitial";
            case 3:
            case 4:
                return "Splash";
            case 5:
                // For code 5, style 5 gives "Draw" and style 3 gives "Banner". Style 4 and every
                // other style give "Native".
                if (templateStyle == 4) {
                    return "Native";
                } else if (templateStyle == 5) {
                    return "Draw";
                } else if (templateStyle == 3) {
                    return "Banner";
                } else {
                    return "Native";
                }
            case 7:
                // For code 7, style 7 gives "FullVideo" and style 8 gives "Interstitial". Any
                // other style falls back to "RewardVideo".
                if (templateStyle == 6) {
                    return "RewardVideo";
                } else if (templateStyle == 7) {
                    return "FullVideo";
                } else if (templateStyle == 8) {
                    return "Interstitial";
                } else {
                    return "RewardVideo";

                }
            case 8:
                return "FullVideo";
            case 9:
                return "Draw";
            case 10:
                // Code 10 has a label only for style 1 or 2. Any other style breaks out of the
                // switch to the null return.
                if (templateStyle == 1) {
                    return "Interstitial";
                } else if (templateStyle == 2) {
                    return "FullVideo";
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * 获取广告详细类型标识(带渲染方式等细节)
     */
    public static String getAdTypeDetailWithConfig(int adType, int templateStyle, AdConfig adConfig) {
        switch (adType) {
            case 1:
                return "Banner";
            case 2:
                return "Interstitial";
            case 3:
            case 4:
                return "Splash";
            case 5:
                if (templateStyle == 4) {
                    // 根据adRender判断具体样式
                    if (adConfig != null) {
                        // Only the config's render value and source take part. A null config skips
                        // this block and gets the default Native label.
                        int adRender = adConfig.getAdRender();
                        String source = adConfig.getSource();
                        // 百青藤 adRender为1或2时,为自渲染
                        if (TextUtils.equals(source, "baidu") && (adRender == 1 || adRender == 2)) {
                            return "Native-\u81ea\u6e32\u67d3";
                        }
                        // adRender为1或3时,为模板渲染; 其他则为自渲染
                        if (adRender == 1 || adRender == 3) {
                            return "Native-\u6a21\u677f\u6e32\u67d3";
                        }
                    }
                    return "Native-\u81ea\u6e32\u67d3";
                } else if (templateStyle == 5) {
                    return "NativeDraw";
                } else if (templateStyle == 3) {
                    return "Banner";
                } else {
                    return "Native-\u81ea\u6e32\u67d3";
                }
            case 7:
                if (templateStyle == 6) {
                    return "Reward_RewardVideo";
                } else if (templateStyle == 7) {
                    return "Reward_FullVideo";
                } else if (templateStyle == 8) {
                    return "Reward_Interstitial";
                } else {
                    return "Reward_RewardVideo";
                }
            case 8:
                return "FullVideo";
            case 9:
                return "NativeDraw";
            case 10:
                if (templateStyle == 1) {
                    // These two labels join their parts with an em dash, not a hyphen. Any code
                    // that matches these strings must use the same character.
                    return "InterstitialFull—Interstitial";
                } else if (templateStyle == 2) {
                    return "InterstitialFull—FullVideo";
                }
                break;
            default:
                break;
        }
        // As in getAdTypeDetail, unknown type codes and unmatched code-10 styles return null.
        return null;
    }

}
