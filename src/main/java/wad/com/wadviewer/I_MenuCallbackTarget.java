/*
 * Lets a menu tell its owner which entry was chosen by passing an identifier string to
 * MenuCallback.
 */
package wad.com.wadviewer;

// -------------------------------------------------------------------------------------------------
/**
 * Callback for menus
 */
// -------------------------------------------------------------------------------------------------
public interface I_MenuCallbackTarget
{
  public void MenuCallback(String pIdentifier);
};
