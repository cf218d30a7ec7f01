/*
 * Defines the methods each screen implements: painting, region status lookup and Vector-driven
 * updates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Uniform interface
 */
public interface Screen
{
	public void paint( Graphics g );
	
	public int getStatus( int region );
	
	public byte update( Vector fx );
}
