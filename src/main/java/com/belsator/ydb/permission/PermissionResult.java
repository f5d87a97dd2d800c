package com.belsator.ydb.permission;

/**
 * Result callbacks for PermissionUtils: granted carries no list, and denied lists the refused
 * permissions.
 */
public interface PermissionResult {
    /**
     * 权限得到许可
     */
    void onPermissionGranted();

    /**
     * 权限被拒绝
     *
     * @param permissions 失败的权限列表
     */
    void onPermissionDenied(String[] permissions);
}
