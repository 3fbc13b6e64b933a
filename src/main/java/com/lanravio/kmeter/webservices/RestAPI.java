package com.lanravio.kmeter.webservices;

import com.google.gson.JsonElement;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

/**
 * Rest API
 */
public interface RestAPI {

	/**
	 * @param path
	 *            Custom path
	 * @param parameters
	 *            Parameters
	 * @return calls of Json
	 */
	@FormUrlEncoded
	@POST
	Call<JsonElement> postApi(@Url String path, @FieldMap Map<String, Object> parameters);

	/**
	 * @param path
	 *            Custom path
	 * @param parameters
	 *            Map of RequestBody
	 * @param fileName
	 *            MultipartBody file
	 * @return Calls of Json
	 */
	@Multipart
	@POST
	Call<JsonElement> postMultiPartApi(@Url String path,
			@PartMap Map<String, RequestBody> parameters,
			@Part MultipartBody.Part fileName);

}
