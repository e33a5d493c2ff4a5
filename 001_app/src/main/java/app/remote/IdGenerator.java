package app.remote;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IdGenerator {

	private static int nb =0; 
	// identifiant formé de la date courante suivie d'un nombre aléatoire
	public static String generateId(){
		
		String racine="";
		
		 String pattern = "HHmmssddMMyyyy";
		     String date = new SimpleDateFormat(pattern).format(new Date());
		     
		     // rd runs from 1 to 10000, so ids vary in length and two calls in one second can
		     // collide.
		     int rd = (int)((Math.random() * 10000)+1);
		     
		     racine+=""+date +""+rd;
		return racine;
	}
}
