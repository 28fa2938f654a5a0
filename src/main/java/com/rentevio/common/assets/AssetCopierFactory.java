/*
 * Creates AssetCopier instances for code outside this package, whose constructor is
 * package-private.
 */
package com.rentevio.common.assets;

import android.content.Context;

/**
 * 资源拷贝工厂类
 */
public final class AssetCopierFactory {

    public static AssetCopier create(Context context) {
        return new AssetCopier(context);
    }

}
