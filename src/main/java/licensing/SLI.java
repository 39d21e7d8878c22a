/*
 * Talks to an external license server process over a local socket, using a line-based text
 * protocol. The first Checkout or Init launches the server executable at the given path, passes it
 * the port of a freshly bound ServerSocket, and accepts its connection. Each public call builds a
 * request of a numeric command code followed by space-separated arguments and sends it through
 * process_message, which parses the reply. The reply payload is handed back through the static
 * buffer field, which each caller copies and then clears. All state is static, so one server
 * session is shared by the whole JVM, and Terminate sends a final command, closes the socket and
 * waits for the process to exit.
 */
package licensing;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * The command codes below are the first token of every request; the error codes are what the
 * public methods return, with negative values coming back from the server, whose text Errtext
 * fetches from the server itself.
 */
public class SLI {
  /* Public constants */
  public static final int SLI_AUTH_FEATS	= 1;
  public static final int SLI_CHECKIN		= 2;
  public static final int SLI_CHECKOUT		= 3;
  public static final int SLI_ERRTEXT		= 4;
  public static final int SLI_EXPIRE_DAYS	= 5;
  public static final int SLI_FEAT_LIST 	= 6;
  public static final int SLI_INIT		= 7;
  public static final int SLI_LOG		= 8;
  public static final int SLI_NEXT_CONF		= 9;
  public static final int SLI_USERLIST 		= 10;  
  public static final int SLI_TERMINATE		= 11;  
  public static final int SLI_UNKNOWN  		= 99;

  /* Maximum lengths of log messages and request data sent to the server */
  public static final int SL_MAX_LOG_LEN =	128;
  /**
   * Checked only in Checkout, against the formatted feature; Log checks its own message against
   * SL_MAX_LOG_LEN before formatting.
   */
  public static final int SL_MAX_BUF_LEN = 	1024;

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
  public static final int SL_SERVPATHTOOLONG = 10;
  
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

   
  // For I/O to server
  private static Socket iod = null;
  /**
   * A null value means no session: process_message refuses with SL_SESSIONFAILURE, and Checkout
   * and Init start a new server.
   */
  private static Process server = null;
  /**
   * Carries the reply payload from process_message to the calling method, which copies it out and
   * resets it to null so a later call cannot pick up a stale value.
   */
  private static String buffer;

  /**
   * Turns spaces and tabs into '+' so a multi-word value stays one token, for example "cad tool"
   * becomes "cad+tool".
   */
  private static String
  format_output(String input) {

    return input.replace(' ', '+').replace('\t', '+');
  }

  /**
   * Reverses format_output on reply payloads, but only '+' is mapped, so every '+' comes back as a
   * space.
   */
  private static String
  format_input(String input) {

    return input.replace('+', ' ');
  }

  /**
   * Appends a newline to end the request; returns SL_BADPARAM without a socket or on a write
   * error, and the bytes use the platform default charset.
   */
  private static int
  write_message(String msg) {
    String nlmsg = new StringBuffer(msg).append("\n").toString();
    
    if (iod == null)
      return SL_BADPARAM;
    
    try {
      OutputStream os = iod.getOutputStream();
      os.write(nlmsg.getBytes());
      os.flush();
    } catch (IOException e) {
      return SL_BADPARAM;
    }
    return SL_SUCCESS;
  }

  /**
   * A single read of at most 512 bytes, so the whole reply is expected in one read and longer
   * replies are cut off; unused bytes stay zero and become NUL characters that trim in
   * process_message removes, since trim strips every character up to a space.
   */
  private static int
  read_message(String[] reply) {
    byte[] buffer = new byte[512];
    
    if (iod == null)
      return SL_BADPARAM;
    
    try {
      iod.getInputStream().read(buffer, 0, buffer.length);
    } catch (IOException e) {
      return SL_BADPARAM;
    }
    reply[0] = new String(buffer);
    return SL_SUCCESS;
  }

  /**
   * With want_reply 0 only the request is sent and SL_SUCCESS returned; both send and receive
   * failures are reported as SL_COMMFAILURE.
   */
  private static int
  process_message(String msg, int want_reply) {
    if (server == null)
      return SL_SESSIONFAILURE;
    
    if (write_message(msg) != SL_SUCCESS)
      return SL_COMMFAILURE;
    
    if (want_reply == 0)
      return SL_SUCCESS;
    String[] srv_msg = new String[1];
    
    if (read_message(srv_msg) != SL_SUCCESS)
      return SL_COMMFAILURE;
    
    // Now unparse the server message and return the info
    // to the caller
    String reply = srv_msg[0].trim();
    StringTokenizer tokenizer;
    int err_code;
    String	s;
    
    // A reply has the form "<code> [payload]" and only the second token is kept, on code 0 only:
    // "0 FEAT+A" sets buffer to "FEAT A" and returns 0, while "-5" leaves buffer null and returns
    // -5. A reply not starting with an integer throws an unchecked exception from nextToken or
    // parseInt.
    tokenizer = new StringTokenizer(reply);
    
    err_code = Integer.parseInt(tokenizer.nextToken());
    
    if (tokenizer.hasMoreTokens())
      s = tokenizer.nextToken();
    else
      s = null;
    
    if (err_code == SL_SUCCESS && s != null) {
      buffer = format_input(s);
    } else {
      buffer = null;
    }
    return err_code;
  }
  
  
  /**
   * Port 0 lets the system choose a free port, which is passed to the server with a debug flag of
   * 0. The server is assigned before accept, so if no connection arrives within 10000 ms the
   * exception is only printed, server is set and iod stays null, and later requests fail with
   * SL_COMMFAILURE.
   */
  private static void
  start_server(String server_loc) {
    int port;
    
    try {
      ServerSocket sock = new ServerSocket(0);
      
      sock.setSoTimeout(10000);
      port = sock.getLocalPort();
      int debug = 0;

      String[] args = new String[3];
      args[0] = server_loc;
      args[1] = Integer.toString(port);
      args[2] = Integer.toString(debug);
    
      server = Runtime.getRuntime().exec(args);

      iod = sock.accept();
      
    } catch (IOException e) {
      System.err.println(e);
    }
  }

  /**
   * Returns the path only when a file or directory exists there, otherwise null.
   */
  private static String
  server_location(String slipath) {
    File check = new File(slipath);
    
    return check.exists()? slipath: null;
  }
  
  /**
   * Lazily starts the server, then sends "3 <msglvl> <feature>", for example msglvl 0 and "cad
   * tool" give "3 0 cad+tool". A formatted feature longer than 1023 characters is rejected before
   * sending, and on success the payload lands in lic_oid[0].
   */
  public static int
  Checkout(int msglvl, int licenses, String feature, String slipath, String[] lic_oid) {
    if (server == null) {
      /* Time to start the server */
      if (slipath == null) {
	lic_oid[0] = null;
	return SL_BADPARAM;
      }
      String serv_path = server_location(slipath);

      if (serv_path == null) {
	lic_oid[0] = null;
	return SL_CANTFINDSERV;
      }
      start_server(serv_path);
    }
    String fmtout = format_output(feature);
    String req = new StringBuffer(String.valueOf(SLI_CHECKOUT)).append(" ").append(msglvl).append(" ").append(fmtout).toString();
    
    if (fmtout.length() > (SL_MAX_BUF_LEN - 1)) {
      lic_oid[0] = null;
      return SL_DATAOVERFLOW;
    }
    int retcode = process_message(req, 1);
    
    if (retcode == SL_SUCCESS && buffer != null) {
      lic_oid[0] = buffer;
    } else {
      lic_oid[0] = null;
    }
    buffer = null;
    return retcode;
  }
  
  /**
   * Uses the same lazy start as Checkout, then sends "7 " and returns the server's code.
   */
  public static int
  Init(String slipath) {
    if (server == null) {
      /* Time to start the server */
      if (slipath == null)
	return SL_BADPARAM;
      String serv_path = server_location(slipath);

      if (serv_path == null)
	return SL_CANTFINDSERV;
      start_server(serv_path);
    }
    String req = new StringBuffer(String.valueOf(SLI_INIT)).append(" ").toString();

    return process_message(req, 1);
  }
  
  /**
   * This method and the lookups below need a running server and return SL_SESSIONFAILURE
   * otherwise; lic_oid[0] gets the payload on success and null on any failure.
   */
  public static int
  Auth_Feats(int auth_feats, String[] lic_oid) {
    String req = new StringBuffer(String.valueOf(SLI_AUTH_FEATS)).append(" ").append(auth_feats).toString();

    int retcode = process_message(req, 1);

    if (retcode == SL_SUCCESS && buffer != null) {
      lic_oid[0] = buffer;
    } else {
      lic_oid[0] = null;
    }
    buffer = null;
    return retcode;
  }

  /**
   * The feature is sent without format_output, so a name with spaces reaches the server as several
   * tokens.
   */
  public static int
  Userlist(String feature, String[] lic_oid) {
    String req = new StringBuffer(String.valueOf(SLI_USERLIST)).append(" ").append(feature).toString();

    int retcode = process_message(req, 1);

    if (retcode == SL_SUCCESS && buffer != null) {
      lic_oid[0] = buffer;
    } else {
      lic_oid[0] = null;
    }
    buffer = null;
    return retcode;
  }
  
  /**
   * Sends "9 <current> <incr>".
   */
  public static int
  Next_Conf(String current, int incr, String[] lic_oid) {
    String req = new StringBuffer(String.valueOf(SLI_NEXT_CONF)).append(" ").append(current).append(" ").append(incr).toString();

    int retcode = process_message(req, 1);

    if (retcode == SL_SUCCESS && buffer != null) {
      lic_oid[0] = buffer;
    } else {
      lic_oid[0] = null;
    }
    buffer = null;
    return retcode;
  }
  
  public static int
  Feat_List(String[] lic_oid) {
    String req = new StringBuffer(String.valueOf(SLI_FEAT_LIST)).append(" ").toString();

    int retcode = process_message(req, 1);

    if (retcode == SL_SUCCESS && buffer != null) {
      lic_oid[0] = buffer;
    } else {
      lic_oid[0] = null;
    }
    buffer = null;
    return retcode;
  }
  
  /**
   * Sends "2 <msglvl> <feature>" with the feature unformatted, and returns the server's code.
   */
  public static int
  Checkin(int msglvl, String feature) {
    String req = new StringBuffer(String.valueOf(SLI_CHECKIN)).append(" ").append(msglvl).append(" ").append(feature).toString();

    return process_message(req, 1);
  }

  /**
   * Sends "11 " without waiting for a reply and ignores its result, then closes the socket and
   * blocks until the process exits; clearing server makes the next Checkout or Init start a new
   * one.
   */
  public static int
  Terminate() {
    String req = new StringBuffer(String.valueOf(SLI_TERMINATE)).append(" ").toString();
    process_message(req, 0);

    if (iod != null) {
      try {
	iod.close();
      } catch (IOException e) {
      }
    }
    if (server != null) {
      try {
	server.waitFor();
      }
      catch (InterruptedException e) {
      }
    }
    server = null;

    return SL_SUCCESS;
  }

  /**
   * The raw message may hold at most 127 characters, for example a 128 character message returns
   * SL_DATAOVERFLOW.
   */
  public static int
  Log(String msg) {
    if (msg.length() > (SL_MAX_LOG_LEN - 1))
      return SL_DATAOVERFLOW;
    String fmtout = format_output(msg);
    String req = new StringBuffer(String.valueOf(SLI_LOG)).append(" ").append(fmtout).toString();

    return process_message(req, 1);
  }

  public static int
  Expire_Days(String feature, String[] lic_oid) {
    String req = new StringBuffer(String.valueOf(SLI_EXPIRE_DAYS)).append(" ").append(feature).toString();

    int retcode = process_message(req, 1);
    
    if (retcode == SL_SUCCESS && buffer != null) {
      lic_oid[0] = buffer;
    } else {
      lic_oid[0] = null;
    }
    buffer = null;
    return retcode;
  }

  /**
   * Negative codes are looked up by the server; zero and positive codes are mapped locally and
   * always return SL_SUCCESS, with "Unknown error" for unlisted values. buffer is used as scratch
   * and cleared.
   */
  public static int
  Errtext(int err_code, String[] msgbuf) {
    if (err_code < 0) {
      String req = new StringBuffer(String.valueOf(SLI_ERRTEXT)).append(" ").append(err_code).toString();
      int retcode = process_message(req, 1);
      
      if (retcode == SL_SUCCESS && buffer != null) {
	msgbuf[0] = buffer;
      } else {
	msgbuf[0] = null;
      }
      buffer = null;
      return retcode;
    }
    switch (err_code) {
      case SL_SUCCESS :		buffer = "No error detected"; break;
      case SL_BADPARAM:		buffer = "Invalid input parameter detected"; break;
      case SL_CANTINITSESSION:	buffer = "Unable to initiate SLI session"; break;
      case SL_SESSIONFAILURE:	buffer = "The current SLI session has terminated or was not properly initiated"; break;
      case SL_NOSESSION:	buffer = "No SLI session has been initiated"; break;
      case SL_BADHIERARCHY:	buffer = "Invalid hieararchy has been specified - circular hierarchy"; break;
      case SL_COMMFAILURE:	buffer = "A communication failure has occured between the client and server"; break;
      case SL_DATAOVERFLOW:	buffer = "A data element has exceeded its size limitation"; break;
      case SL_CANTFINDSERV:	buffer = "Unable to locate SLI server"; break;
      case SL_NOLICENSEFILE:	buffer = "Unable to locate license file -- check $LM_LICENSE_FILE"; break;
      case SL_SERVPATHTOOLONG:	buffer = "Path to SLI server too long"; break;
      default: buffer = "Unknown error"; break;
    }
    msgbuf[0] = buffer;
    buffer = null;
    return SL_SUCCESS;
  }
}
