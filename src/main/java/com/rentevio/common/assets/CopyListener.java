package com.rentevio.common.assets;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 资源拷贝回调接口
 */
public interface CopyListener {
    /**
     * 开始拷贝时被回调
     *
     * @param copier     拷贝对象
     * @param assetDir   asset目录
     * @param targetDir  目标目录
     * @param assetFiles 所有的资源文件完整路径
     */
    void onCopyStart(AssetCopier copier, String assetDir, String targetDir, List<String> assetFiles);

    /**
     * 拷贝完一个文件时被回调
     *
     * @param copier     拷贝对象
     * @param file       拷贝到的文件
     * @param percentage 百分比(0 ~ 100)
     */
    void onFileCopied(AssetCopier copier, File file, int percentage);

    /**
     * 拷贝完成后被回调
     *
     * @param copier     拷贝对象
     * @param copiedMap  执行了拷贝操作的目标文件集合
     */
    void onCopyFinished(AssetCopier copier, Map<File, Boolean> copiedMap);

    /**
     * 拷贝途中出现异常时被回调
     *
     * @param copier    拷贝对象
     * @param throwable 异常
     */
    void onError(AssetCopier copier, Throwable throwable);
}
