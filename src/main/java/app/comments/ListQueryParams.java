/*
 * Builds the JSON body for a paged, sorted list query by copying the parent's fields into a
 * mutable map and then writing sort, page and per_page into it.
 */
package app.comments;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import kotlin.collections.MapsKt;

import app.json.JsonHelper;

public final class ListQueryParams extends BaseRequestBody {
    private int page;
    private int perPage;
    /**
     * Until the setters run, sort is "newest" and page and perPage are 0.
     */
    private String sort = "newest";

    public final void setSort(String sort) {
        this.sort = sort;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    @Override // app.comments.BaseRequestBody
    public JsonObject toJsonObject() {
        // toMutableMap gives a new map, so the three keys are written without touching the
        // parent's JsonObject.
        Map map = MapsKt.toMutableMap(super.toJsonObject());
        JsonHelper.putString(map, "sort", this.sort);
        JsonHelper.putInt(map, "page", this.page);
        JsonHelper.putInt(map, "per_page", this.perPage);
        return new JsonObject(map);
    }
}
