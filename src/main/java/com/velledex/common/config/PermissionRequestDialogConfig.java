package com.velledex.common.config;

/**
 * Configuration for a permission request dialog.
 *
 */
public class PermissionRequestDialogConfig implements MoboConfigBase {
    /**
     * ID used to uniquely represent a version of this object during serialization.
     */
    private static final long serialVersionUID = -1626312582338954645L;

    /**
     * The permission for which the dialog is meant to request.
     */
    private String permission;

    /**
     * The title that should be shown in the permission request dialog.
     */
    private String permissionRequestDialogTitle;

    /**
     * The rationale that should be shown in the permission request dialog.
     */
    private String permissionRequestDialogRationale;

    /**
     * Creates an empty dialog config.
     */
    public PermissionRequestDialogConfig() { }


    /**
     * Creates a dialog config with the given arguments.
     * @param permission The permission for which the dialog is supposed to request.
     * @param permissionRequestDialogTitle The title that should be shown in the permission request dialog.
     * @param permissionRequestDialogRationale The rationale that should be shown in the permission request dialog.
     */
    public PermissionRequestDialogConfig(
            String permission,
            String permissionRequestDialogTitle,
            String permissionRequestDialogRationale) {
        // Arguments are not checked here; null values are rejected only when validate() runs.
        this.permission = permission;
        this.permissionRequestDialogTitle = permissionRequestDialogTitle;
        this.permissionRequestDialogRationale = permissionRequestDialogRationale;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Only null is rejected, so empty strings pass. The checks run in order and report the
        // first missing field.
        if (this.permission == null) {
            throw new IllegalArgumentException("Missing permission");
        }
        if (this.permissionRequestDialogTitle == null) {
            throw new IllegalArgumentException("Missing permission request dialog title");
        }
        if (this.permissionRequestDialogRationale == null) {
            throw new IllegalArgumentException("Missing permission request dialog rationale");
        }
    }


    /**
     * @return The permission for which the dialog is meant to request.
     */
    public String getPermission() {
        return permission;
    }

    /**
     * Sets the permission for which the dialog is meant to request.
     *
     * @param permission The permission.
     */
    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * @return The title that should be shown in the permission request dialog.
     */
    public String getPermissionRequestDialogTitle() {
        return permissionRequestDialogTitle;
    }

    /**
     * Sets the title that should be shown in the permission request dialog.
     *
     * @param permissionRequestDialogTitle The title.
     */
    public void setPermissionRequestDialogTitle(String permissionRequestDialogTitle) {
        this.permissionRequestDialogTitle = permissionRequestDialogTitle;
    }

    /**
     * @return The rationale that should be shown in the permission request dialog.
     */
    public String getPermissionRequestDialogRationale() {
        return permissionRequestDialogRationale;
    }

    /**
     * Sets the rationale that should be shown in the permission request dialog.
     *
     * @param permissionRequestDialogRationale The rationale.
     */
    public void setPermissionRequestDialogRationale(String permissionRequestDialogRationale) {
        this.permissionRequestDialogRationale = permissionRequestDialogRationale;
    }
}
