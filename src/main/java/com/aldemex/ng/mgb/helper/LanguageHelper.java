/*
 * Picks the app language: the device locale's code cut to two letters, kept only if it appears in
 * the languages.txt list under the asset path, otherwise English. The facade overload unwraps the
 * Android context and calls the Context version, while the no-argument one returns the language
 * stored as a DBAdapter variable instead.
 */
package com.aldemex.ng.mgb.helper;

import android.content.Context;

import com.aldemex.communications.apps.MGB.MGBConnectivityFacade;
import com.aldemex.communications.context.AndroidCommunicationsContext;
import com.aldemex.ng.mgb.CustomActivity;

import java.util.Locale;

import org.syrorel.utils.DBAdapter;
import org.syrorel.utils.FileUtils;

public class LanguageHelper
{
	public static String getLanguage(Context ctx)
	{
		String language = Locale.getDefault().getLanguage();
		//Si no tiene langauge se asume que es ingles
		if (language.equals("")) {
			language="en";
		}
		language = language.substring(0,2);

		//Chequeamos si el idioma está disponible.
		String idiomas = FileUtils.readStringFile(CustomActivity.assetPath+"languages.txt")+";";
		idiomas = idiomas.replaceAll("\\n","");

		if (!idiomas.endsWith(";")) idiomas = idiomas+";";
		if (idiomas.indexOf(language+";")==-1){
			language="en";
		}

		return language;
	}
	
	public static String getLanguage(MGBConnectivityFacade facade)
	{
		AndroidCommunicationsContext context = (AndroidCommunicationsContext) facade.getContext();
		
		return getLanguage(context.getAndroidContext());
	}

	public static String getLanguage()
	{
		return (String) DBAdapter.me.getVariable("language");
	}
}
