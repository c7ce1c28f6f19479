package com.syravan.pmk3D;

/**
 * A collection of public constants.
 */
public class AGS {

/**
 * Public key kept as a single Base64 text constant.
 */
public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApd+MitYcBdTSD3be9RRMetYmoqRfBgUXOclVdJqT2As1WrlJiPIU32ITbxupz/ayls19ksZnYBs+HTE/zZbbPX8oryP377bZjMQRsI4XBmRDx1WPRbEIiCKYI1S/Mpboe2yzxNwtLbPr/E8qpaI3sUpiwBfgCS2JCpszKXPP38hcLB3HVOH9er9lvie+2VO7g3QxSBzXoYQeKe9ZnL9FycC97bx18iA9WgD0e4whCywyQXxYLxrtVHtCxOeYg3/YPfWNmJa4FSXUGGoJ3TtFbg1s+qi3gYtUSAOmoj88V2xfUptkGzwdvHFAIXv6tGJwZCJb/3X8fs9OZjvI89nH+QIDAQAB";
public static final String PACKAGE_NAME = "com.vellafen.pacmankart";
/**
 * PACKAGE_NAME plus a suffix, written out in full.
 */
public static final String PRODUCT_ID = "com.vellafen.pacmankart.buyfullgame";

/**
 * In App payment type constants. Used in conjunction with AGS.IAP_TYPE.
 */
public static final int NO_IAP = 0;
/**
 * Values start at 0 with NO_IAP, so a zero IAP_TYPE means no in-app payment.
 */
public static final int GOOGLE_IAP = 1;
public static final int AMAZON_IAP = 2;
public static final int TMOBILE_IAP = 3;
/**
 * A static final int constant is inlined into classes that read it, so changing it requires
 * recompiling them.
 */
public static final int IAP_TYPE = GOOGLE_IAP;
}
