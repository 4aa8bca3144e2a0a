/*
 * Retrofit interface whose methods map to endpoints under the base URL that RestClient sets, and
 * RestClient builds the implementation with retrofit.create. Each method returns a Call that the
 * caller executes or enqueues. Ten methods have the body parsed by Gson into APIResponse. The
 * event-details and file-download endpoints return an untyped JsonElement instead.
 */
package com.torbevan.torbevan.network;

import com.google.gson.JsonElement;
import com.torbevan.torbevan.model.ImageUploadProduct;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface APIService {

    @GET("version")
    Call<APIResponse> getAppVersion();

    @GET("specialties")
    Call<APIResponse> getSpecialties();

    @GET("countries")
    Call<APIResponse> getCountries();

    @GET("events")
    Call<APIResponse> getEvents();

    @GET("events/{event_id}")
    Call<JsonElement> getEventDetails(@Path("event_id") Integer eventId);

    @GET("catalog-products")
    Call<APIResponse> getCatalogProducts();

    /**
     * The id is put into the URL path, so a null productId cannot fill the placeholder.
     */
    @GET("catalog-products/{product_id}")
    Call<APIResponse> getSingleCatalogProduct(@Path("product_id") Integer productId);

    @GET("catalog-product-files/{productFile}/actions/download/{filename}")
    Call<JsonElement> downloadCatalogProductFile(@Path("productFile") String productFile, @Path("filename") String filename);

    @GET("catalog-categories")
    Call<APIResponse> getCatalogCategories();

    @GET("catalog-categories/{category_id}")
    Call<APIResponse> getSingleCategory(@Path("category_id") Integer categoryId);

    @GET("banners")
    Call<APIResponse> getHomeBanners();

    /**
     * The Gson converter serializes the ImageUploadProduct as the JSON body of the POST.
     */
    @POST("catalog-products/search")
    Call<APIResponse> searchProductByPhoto(@Body ImageUploadProduct image);

}
