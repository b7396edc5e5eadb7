package com.mivador.acsysmobile.data;

/**
 * One access code of a RequestCGSCode reply.
 */
public class SCell {
    private String cgsCode;

    public SCell(String cgsCode) {
        this.cgsCode = cgsCode;
    }

    public String getCGSCode() {
        return cgsCode;
    }
}
