/*
 * Declares the native entry points of a license library and three wrappers that return null on
 * success or a readable error message otherwise. load must run first so the native methods are
 * linked. When the system property app.nol equals "7", load, Checkout and Terminate return null
 * without calling native code.
 */
package sli;

public class SLI {
  /* Error Codes */
  public static final int SL_SUCCESS = 		0;
  public static final int SL_BADPARAM =		1;
  public static final int SL_CANTINITSESSION = 	2;
  public static final int SL_SESSIONFAILURE =	3;
  public static final int SL_NOSESSION = 	4;
  public static final int SL_BADHIERARCHY =     5;
  public static final int SL_COMMFAILURE =	6;
  public static final int SL_DATAOVERFLOW =     7;
  public static final int SL_CANTFINDSERV =     8;
  public static final int SL_NOLICENSEFILE =    9;
  
  /* LM specific error codes */
  public static final int  SL_LM_BADCODE =	-8;
  public static final int  SL_LM_BADCOMM =	-12;
  public static final int  SL_LM_BADFILE =	-2;
  public static final int  SL_LM_BADHANDSHAKE = -33;
  public static final int  SL_LM_BADPLATFORM =  -48;
  public static final int  SL_LM_BAD_TZ =       -71;
  public static final int  SL_LM_CANTCONNECT =  -15;
  public static final int  SL_LM_CANTMALLOC =   -40;
  public static final int  SL_LM_CANTWRITE =    -17;
  public static final int  SL_LM_CHECKINBAD =   -22;
  public static final int  SL_LM_EXPIREDKEYS =  -50;
  public static final int  SL_LM_FUNCNOTAVAIL = -45;
  public static final int  SL_LM_LONGGONE =     -10;
  public static final int  SL_LM_MAXLIMIT =     -87;
  public static final int  SL_LM_MAXUSERS =     -4;
  public static final int  SL_LM_NOCONFFILE =   -1;
  public static final int  SL_LM_NOFEATURE =    -5;
  public static final int  SL_LM_NONETWORK =    -62;
  public static final int  SL_LM_NOREADLIC =    -30;
  public static final int  SL_LM_NOSERVSUPP =   -18;
  public static final int  SL_LM_NOSOCKET =     -7;

  /**
   * These bind only after load has loaded "slijava"; calling one before that throws
   * UnsatisfiedLinkError.
   */
  public native static int SLI_Auth_Feats(int auth_feats, String[] lic_oid);
  public native static int SLI_Checkin(int msg_level, String feature);
  public native static int SLI_Checkout(int msg_level, int num_licenses, String feature, String slipath, String[] lic_oid);
  public native static int SLI_Errtext(int err_code, String[] msgbuf);
  public native static int SLI_Expire_Days(String feature, String[] lic_oid);
  public native static int SLI_Feat_List(String[] lic_oid);
  public native static int SLI_Init(String path);
  public native static int SLI_Log(String msg);
  public native static int SLI_Next_Conf(String current, int incr, String[] lic_oid);
  public native static int SLI_Userlist(String feature, String[] lic_oid);
  public native static int SLI_Terminate();

  /**
   * Read once when the class is initialized, so changing the property later has no effect.
   */
  private static String _bNoLicensing = System.getProperty("app.nol");
  
  /**
   * Any Error from loading the library is turned into a message string instead of propagating.
   */
  public static String load() {
    if (_bNoLicensing != null && _bNoLicensing.equals("7"))	// Licensing disabled
      return null;

    try {
      System.loadLibrary("slijava");
    } catch (Error e) {
      return "SLI Licensing Error: " + e.toString();
    }
    return null;
  }

  /**
   * Requests one license at message level 0 with an empty server path; on a nonzero code the text
   * from SLI_Errtext in out[0] is wrapped with the code, and an Error thrown by the native call is
   * turned into a message.
   */
  public static String Checkout(String feature) {
    if (_bNoLicensing != null && _bNoLicensing.equals("7"))	// Licensing disabled
      return null;

    try {
      String[] out = new String[5];
      int ret = SLI_Checkout(0, 1, feature, "", out);
      if (ret != SL_SUCCESS) {
	SLI_Errtext(ret, out);
	return "SLI Licensing Error(" + ret + ") \"" + out[0] + "\"";
      }
    } catch (Error e) {
      return "SLI Licensing Error: " + e.toString();
    }
    return null;
  }

  /**
   * Unlike Checkout, an Error thrown by the native calls here is not caught and propagates to the
   * caller.
   */
  public static String Terminate() {
    if (_bNoLicensing != null && _bNoLicensing.equals("7"))	// Licensing disabled
      return null;

    String[] out = new String[5];
    int ret = SLI_Terminate();
    if (ret != SL_SUCCESS) {
      SLI_Errtext(ret, out);
      return "SLI Licensing Error(" + ret + ") \"" + out[0] + "\"";
    }
    return null;
  }
}
