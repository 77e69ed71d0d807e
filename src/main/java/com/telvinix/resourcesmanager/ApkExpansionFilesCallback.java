/*
 * Told when the licence server allows the install, or refuses with a reason.
 */
package com.telvinix.resourcesmanager;

interface ApkExpansionFilesCallback {

    void onSuccess();

    void onError(int errorCode);
}
