/*
 * Holds the viewer's user settings and saves five of them as booleans in the private
 * SharedPreferences file "Options". m_LiftSprites and m_ControlType are neither loaded nor saved,
 * so they always start from their field initializers.
 */
package wad.com.wadviewer;

import android.app.Activity;
import android.content.SharedPreferences;

///////////////////////////////////////////////////////////////////////////////
//
///////////////////////////////////////////////////////////////////////////////
public class C_Options 
{
	public enum ControlType
	{
		WALK,
		FLY,
		TELEPORT
	}
		
	/**
	 * Not persisted; LoadOptions leaves this and m_ControlType unchanged.
	 */
	public boolean m_LiftSprites		= true;	
	public boolean m_ShowTutorials		= true;	
	public boolean m_ShowCardboardIntro	= false;
	public ControlType m_ControlType	= ControlType.WALK;

	public boolean m_BilinearFilter		= true;	
	public boolean m_MipMap				= true;	

	public boolean m_ShowSpawnPoints	= false;

	public void LoadOptions( Activity activity )
	{
        // The keys must match SaveOptions. These defaults apply only when
        // a key was never saved, and they can differ from the field initializers.
        SharedPreferences prefs = activity.getSharedPreferences( "Options", Activity.MODE_PRIVATE	);
        
    	m_ShowTutorials				= prefs.getBoolean( "showwarning",			true );	
    	m_ShowCardboardIntro		= prefs.getBoolean( "showcardboardintro",	true );	
    	m_BilinearFilter			= prefs.getBoolean( "bilinearfilter",		false );	
    	m_MipMap					= prefs.getBoolean( "mipmap",				true );	
    	m_ShowSpawnPoints			= prefs.getBoolean( "showspawnpoints", 		true );	
	}
	
	public void SaveOptions( Activity activity )
	{
		SharedPreferences.Editor editor = activity.getSharedPreferences( "Options", Activity.MODE_PRIVATE ).edit();
		
        editor.putBoolean( "showwarning", 			m_ShowTutorials			);
        editor.putBoolean( "showcardboardintro", 	m_ShowCardboardIntro	);
        editor.putBoolean( "bilinearfilter", 		m_BilinearFilter		);
        editor.putBoolean( "mipmap",				m_MipMap				);
        editor.putBoolean( "showspawnpoints",		m_ShowSpawnPoints		);
        
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
	}
}
