import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MessageScreen implements Screen
{
	// Stored message threads and the time range of their messages
	public Vector threads;
	public long maxTime, minTime;
	public int unreadCount;
	
	// Flag modes
	public byte mode;	// 0 Closed, 1 Menu (dialog List) mode, 2 Read-Only dialog (viewing a thread), 3 Dialog input mode
	
	// Currently active dialog
	public RankTable selectedThread;
	
	// UI objects
	private MenuView currentChat;	// Record list UI
	private MenuView lookChat;		// Selected dialog UI
	
	/**
	 * Stored threads are loaded as soon as the screen is created.
	 */
	public MessageScreen( ) { this.loadRecords(); }

	/**
	 * Drawing is left to the HUD menus, so this and the next two methods do nothing.
	 */
	public final void paint( Graphics g ) { }

	public final int getStatus( int region ) { return 0; }

	public final byte update( Vector fx ) { return 0; }
	
	/**
	 * Handles private message commands
	 */
	public final byte handleCommand( String v )
	{
		// Show the private message list
		if( v.startsWith( "<imshow" ) )
		{
			// HUD state 2 while the list is shown, back to 0 when there are no threads.
			AppCanvas.hud.hudState = 2;
			// Session list displayed
			if( !this.openLatestChat() )
			{ AppCanvas.hud.hudState = 0; }
			AppCanvas.toastTimer = -1;
			return 1;
		}
		
		// Receive messages
		else if( v.startsWith( "<imold" ) )
		{ return this.handleMessage( v, false ); }
		
		// Selections within the dialog
		else if( v.startsWith( "<imAcc " ) )
		{
			int pos2;
			// "<imAcc " is 7 characters, so the user runs from index 7 to the next space and the
			// action word follows it; "<imAcc bob look" gives user "bob".
			if( ( pos2 = v.indexOf( " ", 7 ) ) < 0 )
			{
				this.mode = 0;
				AppCanvas.hud.hudState = 0;
				return 1;
			}
			
			// Selected view
			if( v.startsWith( "look", pos2 + 1 ) )
			{
				this.lookChat = new MenuView( 7 );
				this.lookChat.mode = -1;
				this.mode = 2;
				
				String dictate = this.collectMessages( v.substring( 7, pos2 ) );
				System.out.println( "dictate " + dictate );

				AppCanvas.hud.showText( this.lookChat, dictate, true );
			}
			
			// Contacts
			else if( v.startsWith( "info", pos2 + 1 ) )
			{ AppCanvas.postCommand( "~\u0016xx" + v.substring( 1 ) ); }
			
			// Photo album
			else if( v.startsWith( "photo", pos2 + 1 ) )
			{ AppCanvas.postCommand( "~\u0016xx" + v.substring( 1 ) ); }
			
			// Add friends
			else if( v.startsWith( "fnd", pos2 + 1 ) )
			{ AppCanvas.postCommand( "~\u0016xx" + v.substring( 1 ) ); }
			
			// Delete selected session
			else if( v.startsWith( "dsel", pos2 + 1 ) )
			{
				// The tag here runs to the last space, not the first.
				String tag = v.substring( 7, v.lastIndexOf( ' ' ) );
				
				for( int j = 0; j < this.threads.size(); j++ )
				{
					RankTable res = ( RankTable ) this.threads.elementAt( j );
					
					// Delete
					if( tag.equals( res.label ) )
					{
						// Subtract the thread's unread messages before removing it so the total
						// stays matched to the remaining threads.
						this.unreadCount -= res.unreadCount;
						deleteStore( res );
						this.threads.removeElement( res );
						// Rebuilds the list; with no threads left it shows the empty warning and
						// resets the HUD.
						this.openLatestChat();
						return 1;
					}
				}
			}
			
			// All Delete
			else if( v.startsWith( "dall", pos2 + 1 ) )
			{ AppCanvas.pendingMessages.addElement( "<pmg(x:\u001B<imSure)(g:X)(c:[1]\u786E\u5B9A|[0]\u53D6\u6D88)>\u4F60\u786E\u5B9E\u8981\u5220\u9664\u001B1\u5168\u90E8\u001Ba\u7684\u4FE1\u606F\u5417\uff1F" ); }
			
			// Open Buddy list
			else if( v.startsWith( "flist", pos2 + 1 ) )
			{
				this.mode = 0;
				AppCanvas.postCommand( "\u001Cxy_flist" );
			}

			return 1;
		}

		// Confirm all deletion
		else if( v.startsWith( "<imSure" ) )
		{
			// The character right after "<imSure" carries the dialog choice; '1' confirms,
			// anything else returns to the list.
			if( v.charAt( 7 ) == '1' )
			{
				deleteStore( null );
				threads.removeAllElements();
				AppCanvas.hud.hudState = 0;
				mode = 0;
				unreadCount = 0;
			}

			else
				this.openLatestChat();

			return 1;
		}
		
		// Receive input content
		else if( v.startsWith( "<imMsg " ) )
		{
			// Cancel send
			if( v.charAt( v.length() - 1 ) == '0' )
			{
				this.openLatestChat();
			}
				
			// Output according to command
			else
			{
				// Drops the trailing choice digit, so "<imMsg bob1" gives "bob".
				String tag = v.substring( 7, v.length() - 1 );
				
				String input = "<input(@)(99999999)(x:\u001B<im " + tag + " say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(chat.example)";
				AppCanvas.pendingMessages.addElement( input );

				this.mode = 3;
			}

			return 1;
		}
		
		// Send a reply
		// <im user say text
		else if( v.startsWith( "<im " ) )
		{
			int pos3;
			if( ( pos3 = v.indexOf( " say " ) ) <= 0 )
			{ return 1; }
			
			// Text follows " say "
			if( pos3 < v.length() - 5 )
			{
				// Submit send request after message
				AppCanvas.postCommand( "\u0016xx" + v.substring( 1 ) );
				
				// Sent from the friend list: no thread is read to keep it in
				if( this.lookChat == null )
				{ return 1; }
				
				// Store the reply locally under a new negative id
				String[] newM = new String[3];
				// Local replies take ids by decrementing minTime, so they stay negative and below
				// every stored id; starting from 0 the first reply gets -1, the next -2.
				newM[0] = ( --this.minTime ) + "";
				newM[1] = "\u4f60\u56de\u590d\u9053\uff1a" + v.substring( pos3 + 5 );
				newM[2] = "0";
				// Replies are stored with the read flag "0", so unread counts do not change.
				this.selectedThread.rows.addElement( newM );
				this.saveRecords();
				
				// Write to UI
				AppCanvas.hud.showText( this.lookChat, "<qmsg>" + newM[1], true );
			}
			
			// Return to read dialog
			else
			{
				// An empty reply only reopens the thread view, adding it once.
				if( this.lookChat == null )
				{ return 1; }
				
				// Show the thread view again
				if( !AppCanvas.hud.openMenus.contains( this.lookChat ) )
				{ AppCanvas.hud.openMenus.addElement( this.lookChat ); }
			}
			
			this.mode = 2;

			return 1;
		}

		// 0 means the command was not handled here; every handled branch returns 1.
		return 0;
	}
	
	/**
	 * Shows the thread list menu
	 * Returns false when there are no threads
	 */
	public final boolean openLatestChat( )
	{
		// If ChatView exists, remove it
		if( this.lookChat != null )
		{
			// Clearing lookChat signals to later commands that no thread view is open.
			AppCanvas.hud.openMenus.removeElement( this.lookChat );
			this.lookChat = null;
		}
		
		String v = this.buildMenu();
		if( v != null )
		{
			this.mode = 1;	// Show list of existing dialogs
			
			// Build the session view
			if( this.currentChat != null )
			{ AppCanvas.hud.openMenus.removeElement( this.currentChat ); }
			
			this.currentChat = AppCanvas.hud.handleMessage( v, true );
			this.currentChat.x = 5;
			this.currentChat.listTop = 5;
			this.currentChat.width = AppCanvas.screenWidth - 10;
			this.currentChat.listBottom = AppCanvas.screenHeight - 25;
			this.currentChat.overlayState = 2;
			
			return true;
		}
		
		else
		{ AppCanvas.pendingMessages.addElement( "<msg>{warn}\u76EE\u524D\u6CA1\u6709\u79C1\u804A\u6D88\u606F\u3002" ); }
		
		// No Messages
		AppCanvas.hud.hudState = 0;

		return false;
	}
	
	/**
	 * Close all message views
	 */
	public final void closeChatWindows( )
	{
		// Remove both list and read frames
		if( this.currentChat != null )
		{ AppCanvas.hud.openMenus.removeElement( this.currentChat ); }
		
		if( this.lookChat != null )
		{ AppCanvas.hud.openMenus.removeElement( this.lookChat ); }
		
		this.mode = 0;
	}

	/**
	 * Parses an incoming message and stores it
	 * @param newMsg true to store the message as already read
	 */
	public final byte handleMessage( String i, boolean newMsg )
	{
		String[] temp = new String[7];
		int pos, pos2, pos3;
		
		pos = i.indexOf( "(im:" );
		pos2 = i.indexOf( "\u001d", pos );
		temp[1] = i.substring( pos + 4, pos2 );
		pos3 = pos2 + 1;
		pos2 = i.indexOf( "\u001d", pos3 );
		temp[2] = i.substring( pos3, pos2 );
		pos3 = pos2 + 1;
		pos2 = i.indexOf( "\u001d", pos3 );
		temp[3] = i.substring( pos3, pos2 );
		pos3 = pos2 + 1;
		pos2 = i.indexOf( ")", pos3 );
		temp[4] = i.substring( pos3, pos2 );
		pos3 = pos2 + 1;
		pos2 = i.indexOf( ">", pos3 );
		temp[5] = i.substring( pos2 + 1 );

		// Determine whether the message is from the session being read
		boolean near = ( this.mode == 2 ) && temp[2].equals( this.selectedThread.label );

		// If the user is not reading messages, messages should be marked unread
		temp[6] = near ? "0" : "1";

		// A true flag overrides the read check, so the message is stored as read and not appended
		// to the open view.
		if( newMsg )
		{
			// Store as read without showing it
			near = false;
			temp[6] = "0";
		}
		
		// Deposit into record
		addMessage( temp );
		sortAndTrim( this.threads );
		this.saveRecords();
		
		// Refresh the session list if it is open
		if( this.mode == 1 )
		{ openLatestChat(); }
		
		// Write to existing view
		else if( near )
		{ AppCanvas.hud.showText( this.lookChat, "<qmsg>" + temp[5], true ); }

		return 1;
	}

	/**
	 * Build menu
	 */
	private String buildMenu( )
	{
		if( this.threads.size() == 0 )
		{ return null; }
		
		this.selectedThread = null;
		// The total unread count is rebuilt from the threads on every menu build, and any earlier
		// selection is dropped.
		this.unreadCount = 0;
		
		StringBuffer sb = new StringBuffer( "<menu(x:\u001B<imAcc )(g:X)(c:[ look]\u67E5\u770B\u6D88\u606F|[ info]\u4EA4\u53CB\u4FE1\u606F|[ photo]\u001B3\u4EA4\u53CB\u76F8\u518C|[ fnd]\u52A0\u4E3A\u597D\u53CB|[ dsel]\u5220\u9664\u6D88\u606F)>{p}\u79C1\u804A\u8BB0\u5F55|[ flist]\u597D\u53CB\u5217\u8868|[ dall]\u5168\u90E8\u5220\u9664" );
		RankTable res = null;

		for( int k = 0; k < this.threads.size(); k++ )
		{
			res = ( RankTable ) this.threads.elementAt( k );
			this.unreadCount += res.unreadCount;
			
			sb.append( "|[" ).append( res.label ).append( "]" );
			if( res.unreadCount > 0 )
			{ sb.append( "{nb} " ); }
			
			else
			{ sb.append( "{b} " ); }
			
			sb.append( res.subtitle ).append( "[" ).append( res.text ).append( "](" ).append( res.rows.size() ).append( ")" ).append( "\u0018z" );
		}
		
		System.out.println( sb.toString() );
		return sb.toString();
	}
	
	/**
	 * Builds the text of one user's thread and marks its messages read
	 */
	private String collectMessages( String user )
	{
		StringBuffer sb = new StringBuffer( "<qmsg(x:\u001B<imMsg " + user + ")(c:[1]\u56DE\u590D|[0]\u8FD4\u56DE)>" );
		RankTable res = null;
		
		for( int q = 0; q < this.threads.size(); q++ )
		{
			res = ( RankTable ) this.threads.elementAt( q );
			if( !user.equals( res.label ) )
			{ continue; }
			
			// Subtract before zeroing; the store is written only when the thread had unread
			// messages.
			this.unreadCount -= res.unreadCount;
			
			for( int k = 0; k < res.rows.size(); k++ )
			{
				String[] m = ( String[] ) res.rows.elementAt( k );
				sb.append( m[1] ).append( "\u001a" );
				if( "1".equals( m[2] ) )
				{ m[2] = "0"; }
			}
			
			if( res.unreadCount > 0 )
			{
				res.unreadCount = 0;
				this.saveRecords();
			}
			
			this.selectedThread = res;
			break;
		}
		
		return sb.toString();
	}
	
	/**
	 * Adds a message to its user's thread, creating the thread if needed
	 * @return the thread, or null if the message id is already stored
	 */
	private RankTable addMessage( String[] temp )
	{
		long time;

		// Insert
		if( this.threads == null )
		{ this.threads = new Vector(); }

		// The message id doubles as its time, so maxTime tracks the largest id seen.
		if( ( time = Long.parseLong( temp[1] ) ) > this.maxTime )
		{ this.maxTime = time; }

		// Only negative ids lower minTime, which keeps later local reply ids from repeating any
		// stored negative id.
		if( time < 0 && this.minTime > time )
		{ this.minTime = time; }

		for( int k = 0; k < this.threads.size(); k++ )
		{
			// Merge if the user exists
			RankTable res = ( RankTable ) this.threads.elementAt( k );
			boolean name = false;
			boolean id = false;
			
			// Threads are matched by user label; a repeated message id in that thread drops the
			// message and returns null.
			if( temp[2].equals( res.label ) )
			{
				name = true;
				
				// Check for ID conflict
				for( int q = 0; q < res.rows.size(); q++ )
				{
					String[] pro = ( String[] ) res.rows.elementAt( q );
					if( temp[1].equals( pro[0] ) )
					{
						id = true;
						break;
					}
				}
			}
			
			// Name exists
			if( name )
			{
				// Do not add if ID exists
				if( id )
				{ return null; }
				
				// Add a message within the same session
				String[] n = new String[3];
				n[0] = temp[1];
				n[1] = temp[5];
				n[2] = temp[6];
				res.rows.addElement( n );
				if( time > res.maxTime )
				{ res.maxTime = time; }
				
				// Add count
				if( "1".equals( temp[6] ) )
				{
					res.unreadCount++;
					this.unreadCount++;
				}
				
				return res;
			}
		}

		//	Create new session
		RankTable res = new RankTable();
		res.label = temp[2];
		res.rows = new Vector();
		res.subtitle = temp[3];
		res.text = temp[4];
		res.maxTime = time;
		
		// New Session
		String[] n = new String[3];
		n[0] = temp[1];
		n[1] = temp[5];
		n[2] = temp[6];
		res.rows.addElement( n );

		this.threads.addElement( res );
		
		// Add count
		if( "1".equals( temp[6] ) )
		{
			res.unreadCount = 1;
			this.unreadCount++;
		}
		
		return res;
	}
	
	// ============ Storage ===================
	
	// Load all stored threads
	private void loadRecords( )
	{
		RecordStore rs = null;
		RecordEnumeration re = null;
		RankTable res = null;
		int number;
		byte i[];

		this.threads = new Vector();

		try
		{
			// Read every stored thread
			rs = RecordStore.openRecordStore( "imkop", true );
			re = rs.enumerateRecords( null, null, false );
			
			while( re.hasNextElement() )
			{
				number = re.nextRecordId();
				i = rs.getRecord( number );
					
				res = new RankTable();
				res.parse( i, number );
					
				// Track the id range across all loaded threads.
				if( this.maxTime < res.maxTime )
				{ this.maxTime = res.maxTime; }
				
				if( this.minTime > res.minTime )
				{ this.minTime = res.minTime; }
					
				this.threads.addElement( res );
			}
		}

		catch( Exception e )
		{ e.printStackTrace(); }

		finally
		{
			if( rs != null )
			{ try{ rs.closeRecordStore(); }catch( Exception e ){} }
			
			if( re != null )
			{ try{ re.destroy(); }catch( Exception e ){} }
		}
	}
		
	private boolean saveRecords( )
	{
		RecordStore rs = null;
		RankTable res = null;
		byte[] temp;
		
		try
		{
			// Delete existing records (none after all were deleted)
			try{ RecordStore.deleteRecordStore( "imkop" ); }catch( RecordStoreNotFoundException e ){}
			
			// Rewrite all threads
			rs = RecordStore.openRecordStore( "imkop", true );
					
			for( int k = 0; k < this.threads.size(); k++ )
			{
				res = ( RankTable ) this.threads.elementAt( k );
				temp = res.serialize();
						
				res.id = rs.addRecord( temp, 0, temp.length );
				// Marks that res.id names a record in the current store; deleteStore ignores
				// threads that were never saved.
				res.loaded = true;
			}	// end of for
		}

		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}

		finally
		{
			if( rs != null )
			{ try{ rs.closeRecordStore(); }catch( Exception e ){} }
		}

		return true;
	}
		
	private static boolean deleteStore( RankTable res )
	{
		RecordStore rs = null;

		try
		{
			// A null thread removes the whole store; otherwise only a saved thread's record is
			// deleted.
			if( res == null )
			{ RecordStore.deleteRecordStore( "imkop" ); }
			
			else if( res.loaded )
			{
				rs = RecordStore.openRecordStore( "imkop", true );
				rs.deleteRecord( res.id );
			}
		}
		
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
		
		finally
		{
			if( rs != null )
			{ try{ rs.closeRecordStore(); }catch( Exception e ){} }
		}
		
		return true;
	}
	
	/**
	 * Sorts threads by latest message time, oldest first,
	 * and keeps at most 22 of the newest
	 */
	private static void sortAndTrim( Vector data )
	{
		RankTable res;
		RankTable temp;
		int temp0;

		// Selection sort by maxTime, swapping only when a smaller value is found later in the
		// list.
		for( int k = 0; k < data.size(); k++ )
		{
			temp0 = k;
			res = ( RankTable ) data.elementAt( k );
			
			for( int m = k + 1; m < data.size(); m++ )
			{
				temp = ( RankTable ) data.elementAt( m );
				if( temp.maxTime < res.maxTime )
				{
					temp0 = m;
					res = temp;
				}
			}

			if( temp0 != k )
			{
				temp = ( RankTable ) data.elementAt( k );
				data.setElementAt( res, k );	// Write to and substitute
				data.setElementAt( temp, temp0 );
			}
		}

		// After the ascending sort the oldest threads sit at the front, so removing from index 0
		// keeps the 22 newest; 23 threads lose one.
		while( data.size() > 22 )
		{ data.removeElementAt( 0 ); }
	}
}
