/*
 * Builds one switch per category that the database reports as mutable, each showing whether that
 * category is among the push tags kept by NotificationUtils. Toggling a switch adds or removes
 * that category's tag and logs an analytics event with the category slug and the new state. When
 * no tag set exists yet, all listed categories are tagged before any switch reads its state.
 */
package com.dalteria.viviscilla.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.dao.Category;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.NotificationUtils;

import java.util.List;

/** Le categorie di notizie che si possono silenziare: un interruttore per le push di ognuna. */
public class NewsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.news_settings);

        // Only categories returned by getMutableCategories get a switch; the rest are not listed
        // here.
        List<Category> categories = DatabaseManager.getInstance(this).getMutableCategories();
        // The check runs before the loop, so isCategoriesTag below already sees the default tags.
        if (NotificationUtils.getTagCategories() == null) {
            // finché l'utente non sceglie, arrivano le push di tutte le categorie
            NotificationUtils.addCategoryTag(categories);
        }
        LinearLayout list = findViewById(R.id.categories);
        for (final Category category : categories) {
            SwitchCompat item = new SwitchCompat(this);
            item.setText(category.getName());
            // Padding values are raw pixels, since setPadding takes no dp units.
            item.setPadding(32, 32, 32, 32);
            // setChecked runs before the listener is attached, so drawing the initial state fires
            // no tag change and no analytics event.
            item.setChecked(NotificationUtils.isCategoriesTag(category.getId()));
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        NotificationUtils.addCategoryTag(category.getId());
                    } else {
                        NotificationUtils.removeCategoryTag(category.getId());
                    }
                    // The label joins slug and state: a category whose slug is abc, switched off,
                    // logs abc/false.
                    AnalyticsUtils.logAnalyticsEvent(NewsSettingsActivity.this, "news", "settings", category.getSlug() + "/" + isChecked);
                }
            });
            list.addView(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
