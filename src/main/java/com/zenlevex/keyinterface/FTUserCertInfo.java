/*
 * Mutable holder for one certificate's type, serial bytes, subject, issuer and time text.
 */
package com.zenlevex.keyinterface;

public class FTUserCertInfo {
    public FTUserCertType certType;
    public byte[] SN;
    public String SubjectDN;
    public String IssuerDN;
    public String Time;
}
