/*
 * Link pairs display text with an optional URI and tracks whether that URI has been opened. Any
 * change of URI, and clear, resets the visited flag. open() sets it only when the static open
 * succeeds in handing the URI to the desktop browser. Null, empty or unparseable text passed to
 * setURI(String) leaves the URI null, so isValid reports false.
 */
package jpos;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

//-----------------------------------------------------------------------------------------------
public class Link
{
  private URI uri;
  private String displayText;
  /**
   * This becomes true only after a successful open().
   */
  private boolean visited = false;

  // =============================================================================================
  public Link()
  {
  }

  // =============================================================================================
  public Link(String displayText)
  {
    setDisplayText(displayText);
  }

  // =============================================================================================
  public Link(String displayText, String uri)
  {
    setDisplayText(displayText);
    setURI(uri);
  }

  // =============================================================================================
  public void setDisplayText(String displayText)
  {
    this.displayText = displayText;
  }

  // =============================================================================================
  public void setURI(URI uri)
  {
    this.uri = uri;
    this.visited = false;
  }

  // =============================================================================================
  public URI setURI(String uri)
  {
    // A syntax error from URI.create is swallowed, so text such as "a b" with a space gives null.
    // That null also replaces any earlier URI.
    URI link = null;
    try
    {
      if (!StringUtils.isNullOrEmpty(uri))
        link = URI.create(uri);
    }
    catch (Exception e) {}
    // Routing through setURI(URI) resets visited even when parsing fails.
    setURI(link);
    return link;
  }

  // =============================================================================================
  public String getDisplayText()
  {
    // The no-argument constructor leaves displayText null, so it is mapped to empty here.
    return StringUtils.nullToEmpty(this.displayText);
  }

  // =============================================================================================
  public URI getURI()
  {
    return this.uri;
  }

  // =============================================================================================
  public boolean isValid()
  {
    return this.uri != null;
  }

  // =============================================================================================
  public boolean isVisited()
  {
    return this.visited;
  }

  // =============================================================================================
  public boolean open()
  {
    // On failure, visited keeps its previous value.
    if (Link.open(this.uri))
    {
      this.visited = true;
      return true;
    }
    return false;
  }

  // =============================================================================================
  public void clear()
  {
    this.uri = null;
    this.displayText = "";
    this.visited = false;
  }

  // =============================================================================================
  public String toString()
  {
    return getDisplayText();
  }

  // =============================================================================================
  public static boolean open(URI uri)
  {
    // This returns false when there is no URI, no desktop support, or browse throws an
    // IOException.
    if (uri != null && Desktop.isDesktopSupported())
    {
      Desktop desktop = Desktop.getDesktop();
      try
      {
        desktop.browse(uri);
        return true;
      }
      catch (IOException e) {}
    }
    return false;
  }
}
