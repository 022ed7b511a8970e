/*
 * Gives callers one entry point for recent-call data on top of the DAO from ConnectDB. The list
 * LiveData is fetched once in the constructor, and the same object is returned on every read.
 * Inserts and deletes are sent to AsyncTask background threads, so the DAO's write calls never run
 * on the caller's thread.
 */
package com.dalsanix.connect.arch_comp;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.dalsanix.connect.arch_comp.dao.RecentCallDao;
import com.dalsanix.connect.arch_comp.entity.RecentCall;

import java.util.List;

public class RecentCallsRepository
{
    RecentCallDao mRecentCallsDao;
    LiveData<List<RecentCall>> mRecentCallList;

    public RecentCallsRepository( Context context )
    {
        ConnectDB pDb = ConnectDB.getDatabase( context );
        mRecentCallsDao = pDb.recentCallsDao();
        mRecentCallList = mRecentCallsDao.getAllRecentCalls();
    }

    //////// DELETE RECENT CALL USING ASYNC TASK ///////

    public void deleteRecentCalls( List<RecentCall> pList )
    {
        // pList is not copied. The task reads it later on a background thread, so changes made to
        // it before the task runs change what gets deleted.
        DeleteRecentCallsTask task = new DeleteRecentCallsTask( mRecentCallsDao, pList );
        task.execute();
    }

    public LiveData<List<RecentCall>> getRecentCallList ()
    {
        return mRecentCallList;
    }

    //////// INSERT METHOD USING ASYNC TASK ///////

    public void insertRecentCall( RecentCall pRecentCall )
    {
        // AsyncTask.execute runs its tasks one at a time on a shared background executor, so
        // inserts and deletes reach the DAO in the order they were called.
        new InsertRecentCallTask( mRecentCallsDao ).execute( pRecentCall );
    }

    /**
     * Being a static nested class, the task keeps no reference to the repository or to any
     * context.
     */
    private static class InsertRecentCallTask extends AsyncTask<RecentCall, Void, Void>
    {
        private RecentCallDao mRecentCallsDao;

        public InsertRecentCallTask( RecentCallDao pDao )
        {
            mRecentCallsDao = pDao;
        }

        @Override
        protected Void doInBackground( RecentCall... recentCalls )
        {
            // execute takes varargs, so one task can insert several calls, and an empty call
            // inserts nothing.
            for( int i = 0; i < recentCalls.length; i++ )
            {
                mRecentCallsDao.insert( recentCalls[i] );
            }
            return null;
        }
    }

    private static class DeleteRecentCallsTask extends AsyncTask<Void, Void, Void>
    {
        private RecentCallDao mRecentCallsDao;
        private List<RecentCall> mRecentCallsList;

        public DeleteRecentCallsTask( RecentCallDao pDao, List<RecentCall> pList )
        {
            mRecentCallsDao = pDao;
            mRecentCallsList = pList;
        }

        @Override
        protected Void doInBackground( Void... voids )
        {
            for( int i = 0; i < mRecentCallsList.size(); i++ )
            {
                // Rows are deleted by dateAdded, the table's primary key, so each row removed is
                // the one with that timestamp, whatever its other fields hold. An empty list
                // deletes nothing.
                long pDate = mRecentCallsList.get( i ).getDateAdded();
                mRecentCallsDao.deleteRecentCall( pDate );
            }
            return null;
        }
    }
}
