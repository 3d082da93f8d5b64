/*
 * Keeps the app's small local state in the private preferences file ActivityPREF. Read and new
 * news ids, active categories and notification strings are stored as Gson JSON arrays, the
 * counters as decimal strings, and the user's token, profile, favorite vehicle and balance under
 * their own keys. Each method fetches the file from the application context and writes with
 * commit, so the change is on disk when the call returns. List helpers share one read-modify-write
 * pattern: a getter decodes into a fresh ArrayList, an add or remove changes it, and a mark method
 * writes the whole list back.
 */
package com.dalteria.viviscilla.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.model.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {

    /**
     * Overwrites NEWS_READ with the whole list, so callers must pass the full set, not just new
     * ids.
     */
    public static void markAsRead(List<Long> list) {
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        edit.putString("NEWS_READ", json);
        edit.commit();
    }

    public static void addNews (Long news) {
        List<Long> newsRead = getNewsRead();
        if (newsRead == null) {
            newsRead = new ArrayList<>();
        }
        // Duplicates are skipped before writing, so each id is kept once; contains compares Long
        // values with equals.
        if (newsRead.contains(news)) {
            return;
        }
        newsRead.add(news);
        markAsRead(newsRead);
    }

    public static void removeNews (News news){
        // Nothing is written when NEWS_READ was never stored.
        ArrayList<Long> _oldNewsRead = getNewsRead();
        if(_oldNewsRead != null) {
            _oldNewsRead.remove(news.getId());
            markAsRead(_oldNewsRead);
        }
    }

    public static ArrayList<Long> getNewsRead(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        if (preferences.contains("NEWS_READ")) {
            String json = preferences.getString("NEWS_READ",null);
            Gson gson = new Gson();
            // Arrays.asList gives a fixed-size view of the decoded array; copying it into an
            // ArrayList lets the add and remove methods change the result.
            Long[] favoriteItems = gson.fromJson(json, Long[].class);
            List<Long> favorites = Arrays.asList(favoriteItems);
            ArrayList<Long> _oldNewsRead = new ArrayList<>(favorites);
            return _oldNewsRead;
        }
        // Callers must handle null here, unlike getNotifications, which returns an empty list.
        return null;
    }


    /**
     * Increments the stored badge count and returns the new value: an absent or empty value gives
     * 1, and a stored "3" gives 4.
     */
    public static int updateBadgeCounter() {
        int counter = 1;
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        String counterS = preferences.getString("NOTIFICATION_COUNTER",null);

        if (counterS!=null &&  counterS.length()>0) {
            // A stored string that is not a decimal int makes parseInt throw
            // NumberFormatException.
            counter = Integer.parseInt(counterS);
            counter++;
        }

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("NOTIFICATION_COUNTER", String.valueOf(counter));
        edit.commit();

        return  counter;
    }

    public static void resetBadgeCounter(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Stores "0" rather than removing the key, so the next updateBadgeCounter call yields 1.
        edit.putString("NOTIFICATION_COUNTER", String.valueOf(0));
        edit.commit();
    }

    /**
     * Same scheme as updateBadgeCounter, on the separate NEWS_COUNTER key.
     */
    public static int updateNewsCounter() {
        int counter = 1;
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        String counterS = preferences.getString("NEWS_COUNTER",null);

        if (counterS!=null &&  counterS.length()>0) {
            counter = Integer.parseInt(counterS);
            counter++;
        }

        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("NEWS_COUNTER", String.valueOf(counter));
        edit.commit();

        return  counter;
    }

    public static int getNewsCounter() {
        // Reads without changing anything: an unset or empty value counts as 0.
        int counter = 0;
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        String counterS = preferences.getString("NEWS_COUNTER",null);

        if (counterS!=null &&  counterS.length()>0) {
            counter = Integer.parseInt(counterS);
        }

        return counter;
    }

    public static void resetNewsCounter(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("NEWS_COUNTER", String.valueOf(0));
        edit.commit();
    }

    /**
     * Writes the full NEWS_NEW list, replacing whatever was stored.
     */
    public static void markAsNew(List<Long> list) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        edit.putString("NEWS_NEW", json);
        edit.commit();
    }

    /**
     * Works like addNews on NEWS_NEW: it creates the list on first use, ignores duplicates and
     * rewrites the whole list.
     */
    public static void addNewsNew (Long news) {
        List<Long> newsFuture = getNewsNew();
        if (newsFuture == null) {
            newsFuture = new ArrayList<>();
        }
        if (newsFuture.contains(news)) {
            return;
        }
        newsFuture.add(news);
        markAsNew(newsFuture);
    }

    public static void removeNewsNew (Long news) {
        ArrayList<Long> newsNew = getNewsNew();
        if(newsNew != null) {
            // news is a Long object, so ArrayList.remove(Object) removes by value, not by index;
            // an absent id leaves the list unchanged, but the list is still rewritten.
            newsNew.remove(news);
            markAsNew(newsNew);
        }
    }

    public static ArrayList<Long> getNewsNew(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        if (preferences.contains("NEWS_NEW")) {
            String json = preferences.getString("NEWS_NEW",null);
            Gson gson = new Gson();
            Long[] favoriteItems = gson.fromJson(json, Long[].class);
            List<Long> favorites = Arrays.asList(favoriteItems);
            ArrayList<Long> newsNew = new ArrayList<>(favorites);
            return newsNew;
        }
        return null;
    }

    //CLEAN NEWS UPDATED
    public static void cleanNewsNew() {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Removing the key makes getNewsNew return null again rather than an empty list.
        edit.remove("NEWS_NEW");
        edit.commit();
    }

    public static boolean isFirstNews(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        // Defaults to true until setFirstNews stores false.
        boolean status = preferences.getBoolean("first_news", true);
        return status;
    }

    public static void setFirstNews(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("first_news", false).commit();
    }

    /**
     * Generic string access to the same file, so the fixed keys used by other methods, such as
     * USER_ACCESSTOKEN and USER_PROFILE, can be written here too.
     */
    public static void addToSharedPreferencesByKey(String key, String value) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void removeFromSharedPreferencesByKey(String key) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        edit.commit();
    }

    public static String readFromSharedPreferencesByKey(String key) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        // Returns null for an absent key.
        return preferences.getString(key, null);
    }

    /**
     * Same effect as removeFromSharedPreferencesByKey.
     */
    public static void removeSharedPreferencesByKey(String key) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        edit.commit();
    }

    public static boolean isUserLogged() {
        // Being logged in means only that a token is stored; its validity is not checked here.
        String accessToken = SharedPreference.readFromSharedPreferencesByKey("USER_ACCESSTOKEN");
        // A stored empty token counts as logged out, the same as no token.
        if (accessToken != null && !accessToken.isEmpty()){
            return true;
        }
        return false;
    }

    public static String getUserAccessToken() {
        if (isUserLogged()) {
            return SharedPreference.readFromSharedPreferencesByKey("USER_ACCESSTOKEN");
        } else {
            // Returns an empty string rather than null when no usable token is stored.
            return "";
        }
    }

    public static UserProfile getUserProfile() {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        // Gson returns null for a null string, so without USER_PROFILE this method returns null.
        String userMe = preferences.getString("USER_PROFILE", null);
        Gson gson = new Gson();
        return gson.fromJson(userMe, UserProfile.class);
    }

    /**
     * Clears only the user-bound keys; the news lists, counters, categories, first-news flag and
     * version key stay in the file.
     */
    public static void cleanAccessTokenandUserMe(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("USER_ACCESSTOKEN");
        edit.remove("USER_PROFILE");
        edit.remove("FAVORITE_VEHICLE");
        edit.remove("CURRENT_BALANCE");
        edit.remove("NOTIFICATION_ACTIVE");
        edit.commit();
    }

    public static boolean isProfileComplete() {
        UserProfile me = getUserProfile();
        // Needs a stored profile, since the result of getUserProfile is used directly; complete
        // means both birthdate and gender are non-null.
        if (me.getBirthdate() != null && me.getGender() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the last version passed to setVersionShowed is kept, and it is compared with exact,
     * case-sensitive equals; nothing stored gives false.
     */
    public static boolean newsOfVersionShowed(String version) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        String lastVersionNewsShowed = preferences.getString("NEWS_OF_VERSION", null);
        if (lastVersionNewsShowed != null && lastVersionNewsShowed.equals(version)) {
            return true;
        } else {
            return false;
        }
    }

    public static void setVersionShowed(String version){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("NEWS_OF_VERSION", version);
        edit.commit();
    }

    public static long getFavoriteVehicle(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        // 0 means no favorite is set; cleanAccessTokenandUserMe also clears this key.
        long favoriteId = preferences.getLong("FAVORITE_VEHICLE", 0);
        return favoriteId;
    }

    public static void setFavoriteVehicle(long vehicle) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("FAVORITE_VEHICLE", vehicle);
        edit.commit();
    }

    public static String getCurrentBalance(){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        // The balance is kept as a string; unset gives "0".
        String currentBalance = preferences.getString("CURRENT_BALANCE", String.valueOf(0));
        return currentBalance;
    }

    public static void setCurrentBalance(String balance) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("CURRENT_BALANCE", balance);
        edit.commit();
    }


    /**
     * Decodes CATEGORIES_ACTIVE the same way as getNewsRead; null means no list was ever stored,
     * which NotificationUtils treats as no subscriptions.
     */
    public static ArrayList<Long> getCategoryNotificationActive() {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        if (preferences.contains("CATEGORIES_ACTIVE")) {
            String json = preferences.getString("CATEGORIES_ACTIVE",null);
            Gson gson = new Gson();
            Long[] categoriesIdFav = gson.fromJson(json, Long[].class);
            List<Long> ids = Arrays.asList(categoriesIdFav);
            ArrayList<Long> _oldCategoriesActive = new ArrayList<>(ids);
            return _oldCategoriesActive;
        }
        return null;
    }

    public static void addCategoryNotification (Long categoryId) {
        List<Long> categoriesIdFav = getCategoryNotificationActive();
        if (categoriesIdFav == null) {
            categoriesIdFav = new ArrayList<>();
        }
        // Skips ids already in the list, so each category is stored once.
        if (categoriesIdFav.contains(categoryId)) {
            return;
        }
        categoriesIdFav.add(categoryId);
        markCategoryAsActive(categoriesIdFav);
    }

    public static void removeCategoryNotification (Long categoryId) {
        ArrayList<Long> categoriesIdFav = getCategoryNotificationActive();
        if (categoriesIdFav != null) {
            // categoryId is a Long, so this removes the matching value, not an index.
            categoriesIdFav.remove(categoryId);
            markCategoryAsActive(categoriesIdFav);
        }

    }

    public static void markCategoryAsActive(List<Long> ids) {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(ids);
        edit.putString("CATEGORIES_ACTIVE", json);
        edit.commit();
    }


    /**
     * Stored under NOTIFICATION_ACTIVE, which cleanAccessTokenandUserMe also clears.
     */
    public static void markNotification(List<String> notifications){
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(notifications);
        edit.putString("NOTIFICATION_ACTIVE", json);
        edit.commit();
    }

    /**
     * Dedupes by String equals before rewriting the whole list.
     */
    public static void addNotification(String notification) {
        List<String> notifications = getNotifications();
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        if (notifications.contains(notification)) {
            return;
        }
        notifications.add(notification);
        markNotification(notifications);
    }

    public static ArrayList<String> getNotifications() {
        SharedPreferences preferences = ScillaApplication.getAppContext().getSharedPreferences("ActivityPREF", Context.MODE_PRIVATE);
        if (preferences.contains("NOTIFICATION_ACTIVE")) {
            String json = preferences.getString("NOTIFICATION_ACTIVE",null);
            Gson gson = new Gson();
            String[] favoriteItems = gson.fromJson(json, String[].class);
            List<String> ids = Arrays.asList(favoriteItems);
            ArrayList<String> _oldNotifications = new ArrayList<>(ids);
            return _oldNotifications;
        }
        // Unlike the other list getters, a missing key yields an empty list, so the null branch in
        // addNotification is not reached for a missing key.
        return new ArrayList<>();
    }

}
