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
		     
		     // rd runs from 1 to 10000; the call counter nb keeps two ids of the same second apart.
		     int rd = (int)((Math.random() * 10000)+1);
		     
		     racine+=""+date +""+rd+"_"+(nb++);
		return racine;
	}

	public static synchronized String newId() {
		return generateId();
	}
}
