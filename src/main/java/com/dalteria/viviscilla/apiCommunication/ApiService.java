/*
 * Declares the app's HTTP endpoints for Retrofit, which generates the implementation. Each method
 * maps to a request relative to the configured base URL: @Field values are sent form-encoded,
 * @Query values are appended to the URL, and @Body objects are serialized by the configured
 * converter. Most methods return a Call, which sends nothing until it is executed or enqueued. The
 * Observable variants return RxJava streams instead. Methods taking @Url get their full or
 * relative address from the caller rather than a fixed path.
 */
package com.dalteria.viviscilla.apiCommunication;

import com.dalteria.viviscilla.DTO.AdvResponse;
import com.dalteria.viviscilla.DTO.BalanceResponse;
import com.dalteria.viviscilla.DTO.CategoriesResponse;
import com.dalteria.viviscilla.DTO.GenericResponse;
import com.dalteria.viviscilla.DTO.LinesResponse;
import com.dalteria.viviscilla.DTO.LoginResponse;
import com.dalteria.viviscilla.DTO.MyWalletResponse;
import com.dalteria.viviscilla.DTO.NewsResponse;
import com.dalteria.viviscilla.DTO.NextTransportResponse;
import com.dalteria.viviscilla.DTO.ParkingResponse;
import com.dalteria.viviscilla.DTO.ParkingsResponse;
import com.dalteria.viviscilla.DTO.PoleCodeResponse;
import com.dalteria.viviscilla.DTO.PoleResponse;
import com.dalteria.viviscilla.DTO.RevalidateTicketResponse;
import com.dalteria.viviscilla.DTO.RouteResponse;
import com.dalteria.viviscilla.DTO.SubscriptionsResponse;
import com.dalteria.viviscilla.DTO.TimetableResponse;
import com.dalteria.viviscilla.DTO.TypologyResponse;
import com.dalteria.viviscilla.DTO.UserMeResponse;
import com.dalteria.viviscilla.DTO.ValidateTicketResponse;
import com.dalteria.viviscilla.DTO.VehicleResponse;
import com.dalteria.viviscilla.DTO.VehiclesResponse;
import com.dalteria.viviscilla.DTO.WifiResponse;
import com.dalteria.viviscilla.DTO.ZoneResponse;
import com.dalteria.viviscilla.DTO.ZonesResponse;
import com.dalteria.viviscilla.model.RevalidateTicketModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface ApiService {

    @FormUrlEncoded
    @POST("api/v2/user/login")
    Call<LoginResponse> login(@Field("email") String email, @Field("password") String password);

    /**
     * birthdate is sent as a number, and the password and its confirmation go as separate fields.
     */
    @FormUrlEncoded
    @POST("api/v2/user/register")
    Call<GenericResponse> registration(@Field("firstname") String name, @Field("lastname") String lastName, @Field("email") String email, @Field("password") String password, @Field("password_confirmation") String password2, @Field("telephone") String telephone, @Field("gender") String gender, @Field("birthdate") long birthdate);

    @FormUrlEncoded
    @POST("api/v2/user/edit")
    Call<UserMeResponse> editProfile(@Field("gender") String gender, @Field("birthdate") long birthdate);

    /**
     * A POST with no body or parameters that returns the current user.
     */
    @POST("api/v2/user/me")
    Call<UserMeResponse> me();

    @GET("api/v2/user/balance")
    Call<BalanceResponse> getBalance();

    @GET("api/v2/news/atam-informa")
    Call<NewsResponse> getAtamInfo(@Query("lastUpdateDate") String lastUpdateDate);

    @GET("api/v2/news/infotraffico")
    Call<NewsResponse> getInfoTraffico(@Query("lastUpdateDate") String lastUpdateDate);

    @FormUrlEncoded
    @POST("api/v2/user/password-recovery")
    Call<GenericResponse> passwordRecovery(@Field("email") String mail);

    @GET("api/v2/startup-check")
    Call<GenericResponse> startupCheck();

    @GET("api/v2/news")
    Call<NewsResponse> getNews(@Query("lastUpdateDate") String lastUpdateDate);

    @GET("api/v2/news/categories")
    Call<CategoriesResponse> getCategories();

    /**
     * Paths under atam/ sit beside the api/v2 prefix on the same base URL.
     */
    @GET("atam/poles")
    Call<PoleResponse> getPoles();

    @FormUrlEncoded
    @POST("api/v2/report")
    Call<GenericResponse> sendReport(@Field("subject") String subject, @Field("body") String body, @Field("typology") String typology);

    @GET("api/v2/report/typologies")
    Call<TypologyResponse> getTypologies();

    @GET("api/v2/user/vehicles")
    Call<VehiclesResponse> getVehicles();

    @FormUrlEncoded
    @POST("api/v2/user/vehicles")
    Call<VehicleResponse> addVehicle(@Field("name") String name, @Field("licensePlate") String licensePlate, @Field("sticker") Boolean visibleOnSticker);

    /**
     * All parameters but address are primitives, so every field except a null address is always
     * sent.
     */
    @FormUrlEncoded
    @POST("api/v2/parking/start")
    Call<ParkingResponse> startParking(@Field("vehicle") long vehicle, @Field("endDate") long endDate, @Field("zone") long zone, @Field("address") String address, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("sticker") boolean sticker);

    /**
     * The coordinates are boxed Doubles, so a caller can pass null to leave them out. The
     * primitive id is always sent.
     */
    @GET("api/v2/parking/zone")
    Call<ZoneResponse> getZone(@Query("id") long id, @Query("code") String code, @Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @GET("api/v2/parking")
    Call<ParkingsResponse> getParkings();

    /**
     * Pairs a caller-supplied URL with a form field. terminateParking and getParking use a
     * caller-supplied URL with no form data.
     */
    @FormUrlEncoded
    @POST
    Call<ParkingResponse> extendParking(@Url String extendParkingUrl, @Field("endDate") long endDate);

    @POST
    Call<ParkingResponse> terminateParking(@Url String extendParkingUrl);

    @GET
    Call<ParkingResponse> getParking(@Url String parkingUrl);

    @GET("api/v2/wifi/user")
    Call<WifiResponse> getWifiParameter();

    @GET("api/v2/parking/zones")
    Call<ZonesResponse> getZones();

    @GET("api/v2/adv")
    Call<AdvResponse> getAdv(@Query("banner_position") String position, @Query("latitude") Double latitude, @Query("longitude") Double longitude);

    /**
     * Same response type as getTransports, delivered as an Observable instead of a Call.
     */
    @GET
    Observable<NextTransportResponse> getNextTransports(@Url String stopUrl);

    @GET
    Call<NextTransportResponse> getTransports(@Url String stopUrl);

    @GET
    Call<GenericResponse> getInvoice(@Url String stopUrl);

    /**
     * route and pole are boxed Longs, so a null one is dropped from the query; getTimeTables below
     * works the same way.
     */
    @GET("atam/route/next-transit")
    Call<NextTransportResponse> getNextTransitByRoute(@Query("route") Long route, @Query("pole") Long pole);

    @GET("atam/route/timetables")
    Call<TimetableResponse> getTimeTables(@Query("route") Long route, @Query("pole") Long pole);

    @GET
    Call<LinesResponse> getLines(@Url String url);

    @GET
    Call<GenericResponse> getSticker(@Url String stopUrl);

    @GET("api/v2/my-wallet")
    Call<MyWalletResponse> getMyWallet();

    @GET
    Observable<RouteResponse> getRoute(@Url String url);

    @GET
    Observable<PoleCodeResponse> getPolesByRoute(@Url String url);

    @POST
    Call<ValidateTicketResponse> validateTicket(@Url String url);

    /**
     * Two overloads post to a caller-supplied URL. This one sends typology as a form field; the
     * other sends a RevalidateTicketModel as the converter-encoded request body.
     */
    @FormUrlEncoded
    @POST
    Call<RevalidateTicketResponse> revalidateTicket(@Url String url, @Field("typology") String typology);

    @POST
    Call<RevalidateTicketResponse> revalidateTicket(@Url String url, @Body RevalidateTicketModel revalidateTicketModel);

    @GET("api/v2/parking/subscriptions")
    Call<SubscriptionsResponse> getSubscriptions();

    /**
     * Deletion is a POST with no body to the URL the caller provides.
     */
    @POST
    Call<GenericResponse> deleteVehicle(@Url String url);
}
