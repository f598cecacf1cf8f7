package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.backend.settings.SettingsAware;
import de.valvaza.cs.agak.jaguc.data.settings.JdbcDriver;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulator;

/** A {@link SingleConnectionDataSource} that also runs the {@link DatabasePopulator} as soon as it has a connection. It also requests a password
 *  from the user if none is given in the settings and if a corresponding means to ask the user is provided. 
 *  Furthermore it sends
 *  {@link DatabaseStatusListener} notifications about significant events, like the opening and closing of connections. */
public class PopulatingSingleConnectionDataSource extends SingleConnectionDataSource
implements SettingsAware
{

	private final Logger logger = Logger.getLogger(getClass());
	private DatabasePopulator populator;
	private PasswordFromUserRequester passwordFromUserRequester;
	private List<DatabaseStatusListener> listeners;
	private boolean requestPasswordOnConnect;
	private volatile boolean connected;

	/** Installs a shutdown hook that tries to close the connection, if one is open. */
	public PopulatingSingleConnectionDataSource() {
		// The hook touches the connection only when the JVM exits.
		Runtime.getRuntime().addShutdownHook( new Thread() {
			@Override
			public void run() {
				// getConnection would open a new connection (and may ask for a password)
				if ( !connected ) return;
				// Roll back before releasing the table locks.
				try { getConnection().rollback(); } catch ( Exception ex ) { /* ignore */ }
				// Each step swallows its own failure, so with a connection open resetConnection always
				// runs and listeners always hear onConnectionClosed.
				try {
					Statement stmt = getConnection().createStatement();
					stmt.executeQuery( "UNLOCK TABLES" );
					stmt.close();
				} catch ( Exception ex )  { /* ignore */ }
				resetConnection();
			}
		});
	}

	/** If a password is not given in the settings, we use this to request it from the user.
	 * @param passwordFromUserRequester the requester to use, or null, thereby disabling the password request completely
	 */
	public void setPasswordFromUserRequester(
			PasswordFromUserRequester passwordFromUserRequester ) {
		this.passwordFromUserRequester = passwordFromUserRequester;
	}

	@Required
	public void setPopulator(DatabasePopulator populator) {
		this.populator = populator;
	}

	@Required
	public void setListeners(List<DatabaseStatusListener> listeners) {
		// Copied into a copy-on-write list, so later changes to the caller's list do not affect
		// it, and iteration may overlap changes.
		this.listeners = new CopyOnWriteArrayList<>( listeners );
	}

	@Override
	public void initConnection() throws SQLException {
		// Listeners hear about the attempt even if the method returns early below without sending
		// onConnectionEstablished.
		for ( DatabaseStatusListener listener : listeners )
			listener.onStartConnectionAttempt();
		logger.info( "<initConnection>\tpopulator = " + populator );
		if ( requestPasswordOnConnect ) {
			if ( passwordFromUserRequester == null ) {
				logger.warn( "<initConnection>\t" +
						"You neither gave me a password in the Settings, nor did you " +
						"provide a means to ask the user for a password ... won't be able " +
						"to get connection!" );
				// super.initConnection is skipped, so no connection is opened and the populator
				// does not run.
				return;
			}
			// While the flag stays set, the user is asked again on every new connection.
			setPassword( passwordFromUserRequester.requestPassword() );
		}
		if ( getPassword() == null )
			logger.warn( "<initConnection>\tNo password given!" );

		if ( logger.isInfoEnabled() )
			logger.info( "<initConnection> Trying connection with URL=" + getUrl() + " user=" + getUsername() );
		// Opens the connection and calls prepareConnection, which runs the populator before
		// listeners hear it is established.
		super.initConnection();
		connected = true;
		for ( DatabaseStatusListener listener : listeners )
			listener.onConnectionEstablished();
	}

	@Override
	public java.util.logging.Logger getParentLogger() {
		return java.util.logging.Logger.getLogger( "root" );
	}

	@Override
	protected void prepareConnection( Connection con ) throws SQLException {
		super.prepareConnection( con );
		// Runs on every new connection, including each reconnect after a reset.
		populator.populate( con );
		logger.info( "<prepareConnection> successfully populated." );
	}

	@Override
	public void resetConnection() {
		super.resetConnection();
		connected = false;
		// Sent on every reset, including those from the shutdown hook and from settings changes.
		for ( DatabaseStatusListener listener : listeners )
			listener.onConnectionClosed();
	}

	@Override
	public void onSettingsChanged( Settings newSettings, Set<Key> changedSettings ) {
		// Only changes to these six keys force a reconnect; any other change is ignored.
		Set<Key> resettingSettings = EnumSet.noneOf( Key.class );
		resettingSettings.add( Key.DB_DRIVER );
		resettingSettings.add( Key.DB_DATABASE );
		resettingSettings.add( Key.DB_HOSTNAME );
		resettingSettings.add( Key.DB_PORT );
		resettingSettings.add( Key.DB_USERNAME );
		resettingSettings.add( Key.DB_PASSWORD );
		if ( Collections.disjoint( changedSettings, resettingSettings ) )
			return;

		// Handle the new settings!
		logger.info( "<onSettingsChanged>\tResetting connection" );
		if ( logger.isInfoEnabled() ) {
			String settings = "";
			// the password is masked so it does not end up in the log
			for ( Key key : resettingSettings )
				settings += key + " = " + ( key == Key.DB_PASSWORD ? "****" : newSettings.getString( key ) ) + "  ";
			logger.info( "<onSettingsChanged>\tsettings = " + settings );
		}

		// The old connection is dropped first; the next getConnection opens a new one with the
		// values set below.
		resetConnection();
		JdbcDriver driver = JdbcDriver.forName( newSettings.getString( Key.DB_DRIVER ) );
		String dbHost = newSettings.getString( Key.DB_HOSTNAME );
		String dbPort = newSettings.getString( Key.DB_PORT );
		String dbName = newSettings.getString( Key.DB_DATABASE );
		String dbUsername = newSettings.getString( Key.DB_USERNAME );
		String dbPasswd = newSettings.getString( Key.DB_PASSWORD );

		String url = "jdbc:" + driver.getInternalName() + "://" + dbHost + ":" + dbPort + "/" + dbName;
		setDriverClassName( driver.getDriverClassName() );
		setUrl( url );
		setUsername( dbUsername );
		// No stored password means the user is asked for one at the next connect.
		if ( dbPasswd == null ) {
			requestPasswordOnConnect = true;
		} else {
			requestPasswordOnConnect = false;
			setPassword( dbPasswd );
		}
	}

}
