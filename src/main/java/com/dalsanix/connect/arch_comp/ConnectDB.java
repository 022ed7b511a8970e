package com.dalsanix.connect.arch_comp;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dalsanix.connect.arch_comp.dao.RecentCallDao;

public abstract class ConnectDB extends RoomDatabase
{
    private static volatile ConnectDB instance;
    public abstract RecentCallDao recentCallsDao();
    private static RoomDatabase.Callback mCallback = new RoomDatabase.Callback()
    {
        @Override
        public void onOpen (SupportSQLiteDatabase db)
        {
            super.onOpen( db );
        }
    };

    /**
     * Lazy singleton built on the application context, so no Activity is retained. The null check
     * is repeated inside the lock, so two threads racing in build one database.
     */
    public static ConnectDB getDatabase( Context pContext )
    {
        if( instance == null )
        {
            synchronized( ConnectDB.class )
            {
                if( instance == null )
                {
                    RoomDatabase.Builder<ConnectDB> pBuilder = Room.databaseBuilder( pContext.getApplicationContext(), ConnectDB.class, "connect_database" );
                    pBuilder.addCallback( mCallback );
                    instance = pBuilder.build();
                }
            }
        }
        return instance;
    }
}
