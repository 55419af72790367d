/*
 * Root catalog screen: it inflates its own menu and shows the custom-catalog item. Choosing that
 * item opens OpdsCustomCatalogActivity; any other item is passed to OpdsCatalogActivity.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import android.content.Intent;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.velsavo.android.oreilly.isbn9781449392277.R;

/** 
 * The root catalog activity.  This is an OPDS Catalog Activity that is also
 * responsible for adding options for adding custom catalogs.
 * 
 */
public class OpdsRootCatalogActivity extends OpdsCatalogActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        // If inflation throws InflateException, ret stays false, and Android then does not display
        // the menu.
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.catalog_root_menu, menu);

            // The item is made visible here whatever its visibility in the menu resource; a null
            // check covers a resource without it.
            MenuItem customCatalogItem = menu.findItem(R.id.catalog_menu_item_custom);
            if (customCatalogItem != null) {
                customCatalogItem.setVisible(true);
            }
            ret = true;
        } catch (InflateException e) {
        }

        return ret;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case R.id.catalog_menu_item_custom:
            startActivity(new Intent(this, OpdsCustomCatalogActivity.class));
            ret = true;
            break;
        // Passing unhandled items to the superclass keeps the parent's menu actions working.
        default:
            ret = super.onMenuItemSelected(featureId, item);
            break;
        }
        return ret;
    }
}
