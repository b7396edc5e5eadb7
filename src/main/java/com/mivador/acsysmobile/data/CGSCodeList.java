package com.mivador.acsysmobile.data;

import com.google.gson.annotations.SerializedName;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONArray;

/**
 * RequestCGSCode reply, filled by Gson. The code list comes from the decrypted Description
 * through setListExt.
 */
public class CGSCodeList {
    @SerializedName("RequestResult")
    private String requestResult;
    @SerializedName("Description")
    private String description;
    @SerializedName("RemainingTime")
    private String remainingTime;
    private transient SCell[] list;

    public String getRequestResult() {
        return requestResult;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemainingTime() {
        return remainingTime;
    }

    public SCell[] getList() {
        return list;
    }

    /**
     * Description is a JSON array of {"CGSCode":…, "AssetType":…}. The list stays null when it
     * cannot be parsed.
     */
    public static void setListExt(CGSCodeList codeList, String description) {
        JSONArray codes = WebServiceUtils.normalizeJsonArray(description);
        if (codeList == null || codes == null) {
            return;
        }
        try {
            SCell[] cells = new SCell[codes.length()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new SCell(codes.getJSONObject(i).getString("CGSCode"));
            }
            codeList.list = cells;
        } catch (Exception e) {
        }
    }
}
