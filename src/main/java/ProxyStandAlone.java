/*
 * Checks that an HTTP URL can be reached, either directly or through a proxy, and prints the
 * status code and reason line it gets back. The first argument picks the mode, an optional second
 * "testML" fixes the target URL, and the remaining "-name=value" arguments are collected into a
 * map before any connection is attempted. Defaults are replaced by the map's values, then the
 * HTTPClient library and the JVM proxy system properties are configured for the chosen mode. With
 * both URL credentials present the request goes through HttpURLConnection carrying hand-built
 * Basic headers; otherwise it is a plain HTTPConnection GET.
 */
import HTTPClient.AuthorizationInfo;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpURLConnection;
import HTTPClient.Log;

import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProxyStandAlone {

	public static void main (String[] args) {

		boolean testML=false;
		String usage = new String(
		"USAGE:\n"
		+"ProxyStandAlone (direct|proxy) (testML) \n"
		+"  -testurl   <url> \n"
		+"  -urluser   <urluser> (optional)\n"
		+"  -urlpasswd <urlpasswd> (optional)\n"
		+"  -timeout   <ms> (300000 ms taken by default if not mentioned) \n"
		+"  -proxyhost <proxy url> \n"
		+"  -proxyport <portNo> (port 80 taken as default if not mentioned)\n"
		+"  -realm     <realm> (optional) \n"
		+"  -user      <proxy user> (optional) \n"
		+"  -passwd    <password> (optional) \n"
		+"  -verbose   <on> (optional. It is off by default) \n"
		+"If direct then only testurl is mandatory. \n"
		+"If proxy then proxyhost, proxyport are mandatory. \n"
		+"If testML is used then testURL is not needed. testML has to be the 2nd arguement. \n"
		);

						
		// 0 means no valid mode; 1 is direct and 2 is proxy, matched case-insensitively against
		// the first argument.
		int mode=0;
		int length = args.length;
		int ix = 0;
		
		if( length>=1){
			String directOrProxy = args[0];
			if (directOrProxy.equalsIgnoreCase("direct")) mode = 1;
		
			if (directOrProxy.equalsIgnoreCase("proxy")) mode = 2;
		}

		if (!(length>=1 && mode>=1)) {
			System.out.println("ERROR : The first parameter is mandatory");
			System.out.println("        It should be either direct or proxy");
			System.out.println(usage);
			return;
		}

		// ix is the index of the first name=value argument: 2 when "testML" occupies the second
		// slot, otherwise 1.
		if (length>=2 && args[1].equalsIgnoreCase("testML") ){
			testML = true;
			ix=2;
		} else {
			ix=1;
		}

		// Holds parsed parameters; a name given twice keeps its last value.
		Map map = new HashMap();
				
		System.out.println("\n");
		System.out.println("Program Parameters");
		System.out.println("------------------");
		if (testML) {
			String name="testurl";
			String value="http://metalink.oracle.com/metalink/plsql/ml2_gui.startup";
			System.out.println("Name="+name+",Value="+value);
		}
	
		// each parameter has the form -name=value
		for ( int k=ix; k<length; k++ ) {
			String name;
			String value;
			String keyval = args[k];
			// A bare flag such as "-verbose" becomes "-verbose=", so it is stored with an empty
			// value rather than being skipped.
			if (keyval.indexOf("=")<0) keyval=keyval+"=";
			int dash=keyval.indexOf("-");
			int eq=keyval.indexOf("=");
			// A dash only counts when it comes before the "="; otherwise the name starts at index
			// 0. For "-proxyport=8080", dash=0 and eq=10, giving name "proxyport" and value
			// "8080"; for "timeout=5", dash=-1 and the name is "timeout".
			if (dash>eq) dash=-1;
			name = keyval.substring(dash+1,eq);
			value = keyval.substring(eq+1,keyval.length());
			map.put(name,value);
			System.out.println("Name="+name+",Value="+value);
		}
		System.out.println("\n");

		String proxyhost=null;
		String realm=null;
		String user=null;
		String passwd=null;
		String urluser=null;
		String urlpasswd=null;
		String testurl=null;
		// Defaults stay in force when the parameter is absent or fails to parse: 300000 ms timeout
		// and proxy port 80.
		int timeout=300000;
		int proxyport=80;

		boolean verbose = false;

		// In testML mode the fixed URL is used and any -testurl argument is ignored.
		if (testML )
			testurl="http://metalink.oracle.com/metalink/plsql/ml2_gui.startup";
		else
			testurl = (String) map.get("testurl");

		if (testurl==null || testurl.length()==0) {
			System.out.println("Please provide valid testurl.");
			System.out.println(usage);
			return;
		}

		if (mode == 2) {
			proxyhost = (String) map.get("proxyhost");

			if (proxyhost==null || proxyhost.length()==0) {
				System.out.println("Please provide valid proxyhost.");
				System.out.println(usage);
				return;
			}

			if (map.containsKey("proxyport")) {
				try {
					// On a non-numeric value the error is printed and the run continues with port
					// 80.
					proxyport = (new Integer((String)map.get("proxyport"))).intValue();
				} catch (Exception ex) {
					System.out.println("ERROR: The proxyport parameter should be numeric");
					System.out.println( ex.toString() );
					ex.printStackTrace();
				}
			}

		}

		if (map.containsKey("timeout")) {
			try {
				timeout = (new Integer((String)map.get("timeout"))).intValue();
			} catch (Exception ex) {
				System.out.println("ERROR: The timeout parameter should be numeric");
				System.out.println( ex.toString() );
				ex.printStackTrace();
			}
		}

		if (map.containsKey("urluser")) {
			urluser = (String)map.get("urluser");
		}

		if (map.containsKey("urlpasswd")) {
			urlpasswd = (String)map.get("urlpasswd");
		}

		if (map.containsKey("realm")) {
			realm = (String)map.get("realm");
		}

		if (map.containsKey("user")) {
			user = (String)map.get("user");
		}

		if (map.containsKey("passwd")) {
			passwd = (String)map.get("passwd");
		}

		if (map.containsKey("verbose")) {
			String on = (String)map.get("verbose");
			// Any value other than "on" (case-insensitive) leaves verbose off, including the empty
			// value of a bare "-verbose".
			if (on.equalsIgnoreCase("on")) verbose=true;
		}
				
		// A malformed testurl or a failed class lookup ends in the outer catch below.
		try {
						
			URL url = new URL(testurl);

			/***************SETTING UP THE PROXY**************/

			Properties p = System.getProperties();
			// Logging is switched on before any connection is created so the whole exchange is
			// logged.
			if (verbose) Log.setLogging(-1, true);
			/***Setting up for direct access***/

			if (mode == 1) {
				// Both the library's proxy setting and the JVM proxy properties are cleared so
				// neither one routes the direct test through a proxy.
				HTTPConnection.setProxyServer(null,0);
				p.remove("http.proxyHost");
				p.remove("http.proxyPort");
				p.remove("http.dontProxyFor");
				p.remove("http.nonProxyHosts");
				p.remove("http.proxyRealm");
				p.remove("http.proxyUser");
				p.remove("http.proxyPassword");
			}

			/**Setting up through proxy server ***/

			if (mode == 2) {
				HTTPConnection.setProxyServer(proxyhost,proxyport);
				p.put("http.proxyHost",proxyhost);
				p.put("http.proxyPort",Integer.toString(proxyport));

				// Proxy credentials are registered only when realm, user and password are all
				// non-blank; a partial set means an unauthenticated proxy.
				if (isValid(realm) && isValid(user)	&& isValid(passwd)) {
					AuthorizationInfo.addBasicAuthorization(proxyhost, proxyport, realm, user, passwd);	
					p.put("http.proxyRealm",realm);
					p.put("http.proxyUser",user);
					p.put("http.proxyPassword",passwd);
				}

			}

			/**Setting up through proxy server completed***/


			if ( isValid(urluser) && isValid(urlpasswd) ) {
				System.out.println("Using URL Validation");

				// HTTPClient's AuthorizationModule would drop the Authorization headers set below
				HTTPConnection.removeDefaultModule(Class.forName("HTTPClient.AuthorizationModule"));
				HttpURLConnection uc = new HttpURLConnection(url);
				uc.setAllowUserInteraction(false);

				// The header value is Base64 of "user:password" in the platform default charset,
				// e.g. "a:b" gives "Basic YTpi".
				String upw = urluser+":"+urlpasswd;
				String encoded = Base64.getEncoder().encodeToString( upw.getBytes() );
				uc.setRequestProperty("Authorization", "Basic "+encoded);

				// Unlike the HTTPClient branch, the proxy credentials here travel as an explicit
				// header.
				if (mode == 2 && isValid(realm) && isValid(user) && isValid(passwd)) {
					String ppw = user+":"+passwd;
					uc.setRequestProperty("Proxy-Authorization", "Basic "+Base64.getEncoder().encodeToString( ppw.getBytes() ));
				}

				// -1 and null remain in the summary when the response calls fail, so a failed
				// request still prints a result line.
				int statuscd = -1;
				String reason=null;
				try {
					statuscd = uc.getResponseCode();
				} catch (Exception ex) {
					System.out.println("-------ERROR-----------");
					System.out.println("ERROR getting responseCode: "+ex.toString());
					ex.printStackTrace();
					System.out.println("-----------------------");
				}

				try {
					reason = uc.getResponseMessage();
				} catch (Exception ex) {
					System.out.println("-------ERROR-----------");
					System.out.println("ERROR getting responseMsg: "+ex.toString());
					ex.printStackTrace();
					System.out.println("-----------------------");
				}

				String result = "Status Code:"+statuscd+",  Reason:"+reason;
	
				System.out.println("\n");
				System.out.println("________SUMMARY____________");	
				System.out.println("Result: "+result);
				System.out.println("___________________________");
	
			} else {
				System.out.println("NOT using URL Validation");

				// The timeout parameter is applied only in this branch.
				HTTPConnection con = new HTTPConnection(url);
				con.setTimeout(timeout);
				con.setAllowUserInteraction(false);

				HTTPResponse resp=null;
				int statuscd = -1;
				String reason=null;
				String text=null;

				try {
					// Only the path and query of the URL are sent, since the host and port were
					// given to the connection.
					resp = con.Get(url.getFile());
				} catch (Exception ex) {
					System.out.println("-------ERROR-----------");
					System.out.println("ERROR getting response from Server: "+ex.toString());
					ex.printStackTrace();
					System.out.println("-----------------------");
				}

				try {
					// If Get failed, resp is still null; the resulting exception is caught here
					// and the status stays -1.
					statuscd = resp.getStatusCode();
				} catch (Exception ex) {
					System.out.println("-------ERROR-----------");
					System.out.println("ERROR getting ststus code: "+ex.toString());
					ex.printStackTrace();
					System.out.println("-----------------------");
				}

				try {
					reason = resp.getReasonLine();
				} catch (Exception ex) {
					System.out.println("-------ERROR-----------");
					System.out.println("ERROR getting Reason Line: "+ex.toString());
					ex.printStackTrace();
					System.out.println("-----------------------");
				}

				// The response body is read and printed only when verbose is on.
				if (verbose) {
					try {
						text = resp.getText();
					} catch (Exception ex) {
						System.out.println("-------ERROR-----------");
						System.out.println("ERROR getting text: "+ex.toString());
						ex.printStackTrace();
						System.out.println("-----------------------");
					}

					System.out.println("\n");
					System.out.println("**************OUTPUT TEXT******************");
					System.out.println(text);
					System.out.println("*******************************************");
				}

				String result = "Status Code:"+statuscd+",  Reason:"+reason;
	
				System.out.println("\n");
				System.out.println("________SUMMARY____________");	
				System.out.println("Result : "+result);
				System.out.println("___________________________");

			}

		} catch (Exception ex) {
			System.out.println("-------ERROR-----------");
			System.out.println("ERROR: "+ex.toString());
			ex.printStackTrace();
			System.out.println("-----------------------");
		}
	}// end of main

	/**
	 * Returns false for null, empty or whitespace-only strings, so a credential of only spaces
	 * counts as missing.
	 */
	public static boolean isValid(String s) {
		if (s==null || s.trim().length()<=0) {
			return false;
		} else {
			return true;
		}
	}
}
