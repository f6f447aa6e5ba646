/*
 * Holds an authentication flag set true only by the two-argument constructor; the other
 * constructor casts request[0] to String.
 */
package core.server;

public class RequestProcessor {
	
	private boolean isAuthenticated =false;
	
	public RequestProcessor(Object [] request){
		String xml = (String) request[0];
		
		
		
	}
	
	public RequestProcessor(String test, ClientThread client){
		isAuthenticated = true;
	}
	
	public boolean isAuthenticated(){
		return isAuthenticated; 
		
		
		
	}
}
