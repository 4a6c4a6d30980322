/*
 * Declares the server's endpoints for Retrofit, each returning a Flowable of ApiResponse, grouped
 * as account, profile, identity, apps, messages, system and location. Queries go in the URL, plain
 * POST calls send url-encoded form fields, and the two uploadImg overloads send a single multipart
 * part. All paths are relative to the base address set in ApiManager, which also adds the login
 * header.
 */
package com.melvovel.ih5tobapp.api;

import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.AppDetailBean;
import com.melvovel.ih5tobapp.bean.api.AppUpdateBean;
import com.melvovel.ih5tobapp.bean.api.AppUserInfoBean;
import com.melvovel.ih5tobapp.bean.api.AppVersionRecordBean;
import com.melvovel.ih5tobapp.bean.api.InviteBean;
import com.melvovel.ih5tobapp.bean.api.MediaBean;
import com.melvovel.ih5tobapp.bean.api.PhotoResponseBean;
import com.melvovel.ih5tobapp.bean.api.SystemInfoBean;
import com.melvovel.ih5tobapp.bean.api.SystemMsgBean;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The server's API. Every call after sign-in carries the stored login id (see ApiManager).
 */
public interface ApiService {

    /*========== 账号 ==========*/
    @GET("api/user/check-phone")
    Flowable<ApiResponse<String>> checkPhone(@Query("phone") String phone);

    @FormUrlEncoded
    @POST("api/sms/sign-up-code")
    Flowable<ApiResponse<String>> getCodeByPhone(@Field("phone") String phone, @Field("type") String type);

    @FormUrlEncoded
    @POST("api/sms/reset-pwd-code")
    Flowable<ApiResponse<String>> getCodeResetPwd(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("api/sms/check-code")
    Flowable<ApiResponse<String>> checkVerifyCode(@Field("phone") String phone, @Field("code") String code);

    @FormUrlEncoded
    @POST("api/user/sign-up")
    Flowable<ApiResponse<String>> signUpByKey(@Field("phone") String phone, @Field("password") String password, @Field("key") String key);

    @FormUrlEncoded
    @POST("api/user/sign-in")
    Flowable<ApiResponse<String>> signIn(@Field("phone") String phone, @Field("password") String password);

    @FormUrlEncoded
    @POST("api/user/reset-password")
    Flowable<ApiResponse<String>> resetPassword(@Field("key") String key, @Field("phone") String phone, @Field("password") String password);

    @FormUrlEncoded
    @POST("api/user/device-id")
    Flowable<ApiResponse<String>> setDeviceId(@Field("device_id") String deviceId);

    /*========== 用户信息 ==========*/
    @GET("api/user/info")
    Flowable<ApiResponse<AppUserInfoBean>> getAppUserInfo();

    /**
     * Same path as getAppUserInfo but sent as POST, so the HTTP method alone decides whether the
     * profile is read or written.
     */
    @FormUrlEncoded
    @POST("api/user/info")
    Flowable<ApiResponse<String>> setUserInfo(@Field("picture_id") String pictureId, @Field("nickname") String nickname);

    /**
     * Fixed-path overload. The caller builds the multipart part, including its form name and file
     * body.
     */
    @Multipart
    @POST("api/user/photo")
    Flowable<ApiResponse<PhotoResponseBean>> uploadImg(@Part MultipartBody.Part photo);

    @Multipart
    @POST
    Flowable<ApiResponse<MediaBean>> uploadImg(@Url String url, @Part MultipartBody.Part media);

    /*========== 身份 ==========*/
    @GET("api/user/is-master")
    Flowable<ApiResponse<AppDetailBean>> isMaster();

    @GET("api/organization/joined")
    Flowable<ApiResponse<String>> isJoinOrganization();

    @GET("api/invite/mine")
    Flowable<ApiResponse<InviteBean>> getMyInvite();

    @FormUrlEncoded
    @POST("api/invite/confirm")
    Flowable<ApiResponse<String>> confirmInvite(@Field("confirm") String confirm);

    /*========== 应用 ==========*/
    @GET("api/wapps/user")
    Flowable<ApiResponse<List<AppDetailBean>>> getUserWapps();

    @GET("api/wapps/company")
    Flowable<ApiResponse<List<AppDetailBean>>> getCompanyWapps();

    @FormUrlEncoded
    @POST("api/wapps/company/delete")
    Flowable<ApiResponse<String>> delCompanyWapp(@Field("id") String id);

    @GET("api/master/has-tree")
    Flowable<ApiResponse<String>> masterHasTree(@Query("nid") String nid);

    @FormUrlEncoded
    @POST("api/wapps/read-push")
    Flowable<ApiResponse<String>> setReadPush(@Field("nid") String nid);

    @GET("api/store/apps")
    Flowable<ApiResponse<AppDetailBean>> getStoreApps();

    @FormUrlEncoded
    @POST("api/store/add-v2")
    Flowable<ApiResponse<String>> addWappsByStoreV2(@Field("app_key") String appKey);

    /*========== 消息 ==========*/
    @GET("api/push-msgs")
    Flowable<ApiResponse<List<SystemMsgBean>>> getPushMsgs(@Query("count") int count, @Query("offset") int offset);

    /**
     * Returns a plain count, which AliMessageUtils.getPushMsgsNum turns into the sNewMessage flag.
     */
    @GET("api/push-msgs/unread")
    Flowable<ApiResponse<Integer>> getUnreadMsgCount();

    /*========== 系统 ==========*/
    @GET("api/app/versions")
    Flowable<ApiResponse<List<AppVersionRecordBean>>> getAppVersions();

    /**
     * Reuses AppVersionRecordBean, whose question and answer fields hold the help entries, while
     * version_num and desc stay empty.
     */
    @GET("api/app/help")
    Flowable<ApiResponse<List<AppVersionRecordBean>>> getHelpList();

    /**
     * The reply carries both the newest version code and the oldest code still allowed, so one
     * call answers both questions.
     */
    @GET("api/app/update")
    Flowable<ApiResponse<AppUpdateBean>> checkUpdate();

    /**
     * The key picks which system text the server returns.
     */
    @GET("api/sys/info")
    Flowable<ApiResponse<SystemInfoBean>> getSystemInfo(@Query("key") String key);

    /*========== 定位 ==========*/
    @FormUrlEncoded
    @POST("api/location/record")
    Flowable<ApiResponse<String>> recordLocation(@Field("latitude") double latitude, @Field("longitude") double longitude, @Field("accuracy") float accuracy);
}
