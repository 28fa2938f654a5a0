package com.rentevio.smartclass.student.custom;

public abstract class CustomDeviceManager {

    private static CustomDeviceManager instance = null; // 自定义设备管理

    public abstract void installPackage(String packagePath);

    public abstract void uninstallPackage(String packageName);

    public static boolean isSupported() {
        return instance != null;
    }

    public static CustomDeviceManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("不支持自定义设备管理功能");
        }
        return instance;
    }
}
