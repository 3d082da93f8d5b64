/*
 * Keeps category notification subscriptions matched across two places: the id list that
 * SharedPreference stores under CATEGORIES_ACTIVE, and OneSignal tags named "category_<id>". The
 * local list is the gate: a tag is sent only for an id not yet stored, and deleted only for one
 * that is.
 */
package com.dalteria.viviscilla.utils;

import com.dalteria.viviscilla.dao.Category;
import com.onesignal.OneSignal;

import java.util.List;

/*
this class is used to add or remove a notification subscription to a specific category
 */
public class NotificationUtils {

    public static void addCategoryTag(long categoryNotId) {
        boolean alreadyIn = false;
        List<Long> tagCategories = getTagCategories();
        if (tagCategories != null) {
            for (Long tag : tagCategories) {
                if (categoryNotId == tag) {
                    alreadyIn = true;
                    break;
                }
            }
        }

        if (!alreadyIn) {
            SharedPreference.addCategoryNotification(categoryNotId);
            // For id 42 this sets the tag category_42 to "true".
            OneSignal.sendTag("category_" + categoryNotId, "true");
        }
    }

    public static void addCategoryTag(List<Category> categories) {
        for (Category category: categories) {
            // Each element goes through the single-id path, which rereads the stored list every
            // time.
            addCategoryTag(category.getId().longValue());
        }
    }

    public static void removeCategoryTag(long categoryNotId) {
        boolean present = false;
        List<Long> tagCategories = getTagCategories();
        if (tagCategories != null) {
            for (Long tag : tagCategories) {
                if (categoryNotId == tag) {
                    present = true;
                    break;
                }
            }
        }

        if (present) {
            SharedPreference.removeCategoryNotification(categoryNotId);
            OneSignal.deleteTag("category_" + categoryNotId);
        }
    }

    public static boolean isCategoriesTag(long categoryId) {
        List<Long> tagCategories = getTagCategories();
        if (tagCategories != null) {
            for (Long tag : tagCategories) {
                if (categoryId == tag) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no category has ever been stored, which each caller above checks before
     * looping.
     */
    public static List<Long> getTagCategories() {
        return SharedPreference.getCategoryNotificationActive();
    }
}
