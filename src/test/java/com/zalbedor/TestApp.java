package com.zalbedor;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The host's part that Robolectric leaves out: it starts the manifest's content providers
 * (FirebaseInitProvider, the FileProvider) as Android does when the app starts.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
