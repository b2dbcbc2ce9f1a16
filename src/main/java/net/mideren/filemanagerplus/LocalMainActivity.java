/*
 * Supplies the app-specific values the shared base activity asks for (ad-free SKU, license key,
 * analytics id and product list) and starts provider setup through the local provider list.
 */
package net.mideren.filemanagerplus;

import java.util.ArrayList;

import net.mideren.filemanagerlib.BaseMainActivity;
import net.mideren.filemanagerplus.Providers.LocalProviderList;

public class LocalMainActivity extends BaseMainActivity
{
    @Override
    public String getAdFreeSku()
    {
        return "ad_free_1year";
    }

    @Override
    public String getPublicKey()
    {
        return "YOUR_LICENSE_PUBLIC_KEY";
    }

    @Override
    public void initProviders()
    {
        LocalProviderList.getInstance().initialize(this);
    }

    @Override
    public String getAnalyticsId()
    {
        return "YOUR_ANALYTICS_TRACKING_ID";
    }

    @Override
    public ArrayList<String> getProductSkus()
    {
        // The list holds only the ad-free SKU, the same string that getAdFreeSku returns.
        ArrayList<String> skus = new ArrayList<>();
        skus.add("ad_free_1year");

        return skus;
    }
}
