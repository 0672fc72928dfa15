/*
 * Supplies the selected thermography item and, for a given reference mode, spot and box item lists
 * delivered asynchronously through a Handler callback.
 */
package com.zentetor.sdk.cgi.devices.deviceswithvideo.Radiometry;

import android.os.Handler;

public interface IThermographyItemsDataSource {
    THGItem getSelectedThermographyItem();

    void getThermographySpotItemList(int referenceMode, final Handler.Callback callback);
    void getThermographyBoxItemList(int referenceMode, final Handler.Callback callback);
}
