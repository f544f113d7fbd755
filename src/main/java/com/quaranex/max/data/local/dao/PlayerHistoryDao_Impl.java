/*
 * Maps PlayerHistory objects to and from rows of the play_history table through Room. Inserts and
 * updates go through two adapters built once in the constructor. Each adapter pairs a SQL
 * statement with a bind step that fills its numbered parameters from the entity's getters. Every
 * read prepares its SQL per call, finds column positions by name, and builds a new PlayerHistory
 * from the thirteen column values in table order. The suspending methods hand their work to
 * DBUtil.performSuspending on the shared RoomDatabase, while getAllHistoriesFlow builds a Flow
 * that reruns its query when the table changes; every prepared statement is closed in a finally
 * block, so a thrown error still releases it.
 */
package com.quaranex.max.data.local.dao;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.quaranex.max.data.local.eneity.PlayerHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlayerHistoryDao_Impl implements PlayerHistoryDao {
  // Database that every call runs against; it supplies the connection passed into each lambda
  // below and the change tracking that drives the Flow query.
  private final RoomDatabase __db;

  // Writes one whole entity with INSERT OR REPLACE; it is built once and reused by every
  // insertHistory call.
  private final EntityInsertAdapter<PlayerHistory> __insertAdapterOfPlayerHistory;

  // Rewrites every column of the row whose id matches the entity's id; used by updateHistory.
  private final EntityDeleteOrUpdateAdapter<PlayerHistory> __updateAdapterOfPlayerHistory;

  // Only stores the database and builds the two adapters; no SQL runs until a DAO method is
  // called.
  public PlayerHistoryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfPlayerHistory = new EntityInsertAdapter<PlayerHistory>() {
      @Override
      protected void bind(final SQLiteStatement statement,
          final PlayerHistory entity) {
        // Parameter positions follow the column list in createQuery, so adding or reordering a
        // column means changing both together; position 1 is the id, which the SQL passes through
        // nullif.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVodId());
        statement.bindLong(3, entity.getTypeId());
        statement.bindLong(4, entity.getFlag());
        // Text values may be null, so each is bound as SQL NULL instead of passing null to
        // bindText; the int and long getters are bound directly with bindLong.
        if (entity.getVodName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getVodName());
        }
        if (entity.getVodPic() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getVodPic());
        }
        statement.bindLong(7, entity.getEpisodeIndex());
        if (entity.getEpisodeName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getEpisodeName());
        }
        if (entity.getSourceCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getSourceCode());
        }
        // Progress and time values are already longs, while the int fields above are widened to
        // long by bindLong.
        statement.bindLong(10, entity.getPlayProgress());
        statement.bindLong(11, entity.getTotalProgress());
        statement.bindLong(12, entity.getCreateTime());
        statement.bindLong(13, entity.getUpdateTime());
      }

      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity with id 0 gets an id the database
        // chooses, while a nonzero id such as 7 is kept. Under OR REPLACE, a row already holding
        // id 7 is removed and replaced by this one.
        return "INSERT OR REPLACE INTO `play_history` (`id`,`vodId`,`typeId`,`flag`,`vodName`,`vodPic`,`episodeIndex`,`episodeName`,`sourceCode`,`playProgress`,`totalProgress`,`createTime`,`updateTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__updateAdapterOfPlayerHistory = new EntityDeleteOrUpdateAdapter<PlayerHistory>() {
      @Override
      protected void bind(final SQLiteStatement statement,
          final PlayerHistory entity) {
        // Positions 1 to 13 are the SET values in createQuery order; the id is bound twice, here
        // as the new value and at position 14 for the WHERE clause.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVodId());
        statement.bindLong(3, entity.getTypeId());
        statement.bindLong(4, entity.getFlag());
        if (entity.getVodName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getVodName());
        }
        if (entity.getVodPic() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getVodPic());
        }
        statement.bindLong(7, entity.getEpisodeIndex());
        if (entity.getEpisodeName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getEpisodeName());
        }
        if (entity.getSourceCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getSourceCode());
        }
        statement.bindLong(10, entity.getPlayProgress());
        statement.bindLong(11, entity.getTotalProgress());
        statement.bindLong(12, entity.getCreateTime());
        statement.bindLong(13, entity.getUpdateTime());
        // Fourteenth parameter selects the row to change; because the same id is also bound at
        // position 1, the SET leaves the key as it was.
        statement.bindLong(14, entity.getId());
      }

      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint conflict fail this statement and undo its changes rather
        // than replace rows; an id with no stored row simply matches nothing.
        return "UPDATE OR ABORT `play_history` SET `id` = ?,`vodId` = ?,`typeId` = ?,`flag` = ?,`vodName` = ?,`vodPic` = ?,`episodeIndex` = ?,`episodeName` = ?,`sourceCode` = ?,`playProgress` = ?,`totalProgress` = ?,`createTime` = ?,`updateTime` = ? WHERE `id` = ?";
      }
    };
  }

  @Override
  public Object insertHistory(final PlayerHistory history,
      final Continuation<? super Long> $completion) {
    // The arguments false, true ask for a writable connection inside a transaction.
    // insertAndReturnId yields the row id of the inserted row, for example the id the database
    // picked when the entity's id was 0.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      return __insertAdapterOfPlayerHistory.insertAndReturnId(_connection, history);
    }, $completion);
  }

  @Override
  public Object updateHistory(final PlayerHistory history,
      final Continuation<? super Integer> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      int _total = 0;
      // handle returns how many rows the update changed, so the result is 1 when a row with the
      // entity's id exists and 0 when none does.
      _total += __updateAdapterOfPlayerHistory.handle(_connection, history);
      return _total;
    }, $completion);
  }

  @Override
  public Flow<List<PlayerHistory>> getAllHistoriesFlow() {
    // Newest updateTime first; rows sharing an updateTime come back in no guaranteed order.
    final String _sql = "SELECT * FROM play_history ORDER BY updateTime DESC";
    // The table list tells Room which table to watch. After any write to play_history the lambda
    // runs again and the Flow emits a fresh list; false means the query is not wrapped in a
    // transaction.
    return FlowUtil.createFlow(__db, false, new String[] {"play_history"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Positions are looked up by name once, before the row loop, and a missing column throws;
        // the mapping therefore does not depend on the order in which SELECT * returns columns.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfTypeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "typeId");
        final int _columnIndexOfFlag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flag");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeIndex");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfSourceCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceCode");
        final int _columnIndexOfPlayProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playProgress");
        final int _columnIndexOfTotalProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalProgress");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        // An empty table yields an empty list, not null.
        final List<PlayerHistory> _result = new ArrayList<PlayerHistory>();
        while (_stmt.step()) {
          final PlayerHistory _item;
          final int _tmpId;
          // Integer columns are read as long and narrowed with an int cast, so a stored value
          // outside int range wraps: 2147483648 becomes -2147483648.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final int _tmpVodId;
          _tmpVodId = (int) (_stmt.getLong(_columnIndexOfVodId));
          final int _tmpTypeId;
          _tmpTypeId = (int) (_stmt.getLong(_columnIndexOfTypeId));
          final int _tmpFlag;
          _tmpFlag = (int) (_stmt.getLong(_columnIndexOfFlag));
          final String _tmpVodName;
          // Only the four text columns check isNull; a NULL there becomes a null field instead of
          // being read as text.
          if (_stmt.isNull(_columnIndexOfVodName)) {
            _tmpVodName = null;
          } else {
            _tmpVodName = _stmt.getText(_columnIndexOfVodName);
          }
          final String _tmpVodPic;
          if (_stmt.isNull(_columnIndexOfVodPic)) {
            _tmpVodPic = null;
          } else {
            _tmpVodPic = _stmt.getText(_columnIndexOfVodPic);
          }
          final int _tmpEpisodeIndex;
          _tmpEpisodeIndex = (int) (_stmt.getLong(_columnIndexOfEpisodeIndex));
          final String _tmpEpisodeName;
          if (_stmt.isNull(_columnIndexOfEpisodeName)) {
            _tmpEpisodeName = null;
          } else {
            _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName);
          }
          final String _tmpSourceCode;
          if (_stmt.isNull(_columnIndexOfSourceCode)) {
            _tmpSourceCode = null;
          } else {
            _tmpSourceCode = _stmt.getText(_columnIndexOfSourceCode);
          }
          final long _tmpPlayProgress;
          _tmpPlayProgress = _stmt.getLong(_columnIndexOfPlayProgress);
          final long _tmpTotalProgress;
          _tmpTotalProgress = _stmt.getLong(_columnIndexOfTotalProgress);
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          // Values are passed by position, so this argument order must match PlayerHistory's
          // constructor parameters, which here follow the table's column order.
          _item = new PlayerHistory(_tmpId,_tmpVodId,_tmpTypeId,_tmpFlag,_tmpVodName,_tmpVodPic,_tmpEpisodeIndex,_tmpEpisodeName,_tmpSourceCode,_tmpPlayProgress,_tmpTotalProgress,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close();
      }
    });
  }

  @Override
  public Object getAllHistories(final Continuation<? super List<PlayerHistory>> $completion) {
    final String _sql = "SELECT * FROM play_history ORDER BY updateTime DESC";
    // The arguments true, false ask for a read-only connection without a transaction; unlike the
    // Flow variant, this runs the query once and returns a single snapshot.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfTypeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "typeId");
        final int _columnIndexOfFlag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flag");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeIndex");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfSourceCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceCode");
        final int _columnIndexOfPlayProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playProgress");
        final int _columnIndexOfTotalProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalProgress");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final List<PlayerHistory> _result = new ArrayList<PlayerHistory>();
        // Row mapping is the same as in getAllHistoriesFlow, so a column change has to be made in
        // both loops and in the two single-row lookups below.
        while (_stmt.step()) {
          final PlayerHistory _item;
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final int _tmpVodId;
          _tmpVodId = (int) (_stmt.getLong(_columnIndexOfVodId));
          final int _tmpTypeId;
          _tmpTypeId = (int) (_stmt.getLong(_columnIndexOfTypeId));
          final int _tmpFlag;
          _tmpFlag = (int) (_stmt.getLong(_columnIndexOfFlag));
          final String _tmpVodName;
          if (_stmt.isNull(_columnIndexOfVodName)) {
            _tmpVodName = null;
          } else {
            _tmpVodName = _stmt.getText(_columnIndexOfVodName);
          }
          final String _tmpVodPic;
          if (_stmt.isNull(_columnIndexOfVodPic)) {
            _tmpVodPic = null;
          } else {
            _tmpVodPic = _stmt.getText(_columnIndexOfVodPic);
          }
          final int _tmpEpisodeIndex;
          _tmpEpisodeIndex = (int) (_stmt.getLong(_columnIndexOfEpisodeIndex));
          final String _tmpEpisodeName;
          if (_stmt.isNull(_columnIndexOfEpisodeName)) {
            _tmpEpisodeName = null;
          } else {
            _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName);
          }
          final String _tmpSourceCode;
          if (_stmt.isNull(_columnIndexOfSourceCode)) {
            _tmpSourceCode = null;
          } else {
            _tmpSourceCode = _stmt.getText(_columnIndexOfSourceCode);
          }
          final long _tmpPlayProgress;
          _tmpPlayProgress = _stmt.getLong(_columnIndexOfPlayProgress);
          final long _tmpTotalProgress;
          _tmpTotalProgress = _stmt.getLong(_columnIndexOfTotalProgress);
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _item = new PlayerHistory(_tmpId,_tmpVodId,_tmpTypeId,_tmpFlag,_tmpVodName,_tmpVodPic,_tmpEpisodeIndex,_tmpEpisodeName,_tmpSourceCode,_tmpPlayProgress,_tmpTotalProgress,_tmpCreateTime,_tmpUpdateTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object queryFavoriteState(final int vodId, final Continuation<? super Integer> $completion) {
    // Selects only the flag column, so index 0 below refers to it.
    final String _sql = "SELECT flag FROM play_history WHERE vodId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        final Integer _result;
        // Only the first matching row is read; with several rows for one vodId and no ORDER BY,
        // which row's flag comes back is not defined.
        if (_stmt.step()) {
          final Integer _tmp;
          // A missing row and a NULL flag both produce null, so callers cannot tell these two
          // cases apart.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getHistoryByVodId(final int vodId,
      final Continuation<? super PlayerHistory> $completion) {
    // Same full-row mapping as the list queries, but only the first matching row is turned into an
    // object.
    final String _sql = "SELECT * FROM play_history WHERE vodId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Bound by position to the single ? in the SQL; parameter indexes start at 1.
        _stmt.bindLong(_argIndex, vodId);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfTypeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "typeId");
        final int _columnIndexOfFlag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flag");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeIndex");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfSourceCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceCode");
        final int _columnIndexOfPlayProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playProgress");
        final int _columnIndexOfTotalProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalProgress");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final PlayerHistory _result;
        // With no matching row, step returns false and the result is null rather than an
        // exception.
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final int _tmpVodId;
          _tmpVodId = (int) (_stmt.getLong(_columnIndexOfVodId));
          final int _tmpTypeId;
          _tmpTypeId = (int) (_stmt.getLong(_columnIndexOfTypeId));
          final int _tmpFlag;
          _tmpFlag = (int) (_stmt.getLong(_columnIndexOfFlag));
          final String _tmpVodName;
          if (_stmt.isNull(_columnIndexOfVodName)) {
            _tmpVodName = null;
          } else {
            _tmpVodName = _stmt.getText(_columnIndexOfVodName);
          }
          final String _tmpVodPic;
          if (_stmt.isNull(_columnIndexOfVodPic)) {
            _tmpVodPic = null;
          } else {
            _tmpVodPic = _stmt.getText(_columnIndexOfVodPic);
          }
          final int _tmpEpisodeIndex;
          _tmpEpisodeIndex = (int) (_stmt.getLong(_columnIndexOfEpisodeIndex));
          final String _tmpEpisodeName;
          if (_stmt.isNull(_columnIndexOfEpisodeName)) {
            _tmpEpisodeName = null;
          } else {
            _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName);
          }
          final String _tmpSourceCode;
          if (_stmt.isNull(_columnIndexOfSourceCode)) {
            _tmpSourceCode = null;
          } else {
            _tmpSourceCode = _stmt.getText(_columnIndexOfSourceCode);
          }
          final long _tmpPlayProgress;
          _tmpPlayProgress = _stmt.getLong(_columnIndexOfPlayProgress);
          final long _tmpTotalProgress;
          _tmpTotalProgress = _stmt.getLong(_columnIndexOfTotalProgress);
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _result = new PlayerHistory(_tmpId,_tmpVodId,_tmpTypeId,_tmpFlag,_tmpVodName,_tmpVodPic,_tmpEpisodeIndex,_tmpEpisodeName,_tmpSourceCode,_tmpPlayProgress,_tmpTotalProgress,_tmpCreateTime,_tmpUpdateTime);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getHistoryById(final int id, final Continuation<? super PlayerHistory> $completion) {
    // Same shape as getHistoryByVodId, matched on the id column instead of vodId.
    final String _sql = "SELECT * FROM play_history WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The int id is widened to long for binding, matching how the id column is written by the
        // adapters.
        _stmt.bindLong(_argIndex, id);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfVodId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodId");
        final int _columnIndexOfTypeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "typeId");
        final int _columnIndexOfFlag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flag");
        final int _columnIndexOfVodName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodName");
        final int _columnIndexOfVodPic = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vodPic");
        final int _columnIndexOfEpisodeIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeIndex");
        final int _columnIndexOfEpisodeName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episodeName");
        final int _columnIndexOfSourceCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceCode");
        final int _columnIndexOfPlayProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playProgress");
        final int _columnIndexOfTotalProgress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "totalProgress");
        final int _columnIndexOfCreateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createTime");
        final int _columnIndexOfUpdateTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updateTime");
        final PlayerHistory _result;
        if (_stmt.step()) {
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final int _tmpVodId;
          _tmpVodId = (int) (_stmt.getLong(_columnIndexOfVodId));
          final int _tmpTypeId;
          _tmpTypeId = (int) (_stmt.getLong(_columnIndexOfTypeId));
          final int _tmpFlag;
          _tmpFlag = (int) (_stmt.getLong(_columnIndexOfFlag));
          final String _tmpVodName;
          if (_stmt.isNull(_columnIndexOfVodName)) {
            _tmpVodName = null;
          } else {
            _tmpVodName = _stmt.getText(_columnIndexOfVodName);
          }
          final String _tmpVodPic;
          if (_stmt.isNull(_columnIndexOfVodPic)) {
            _tmpVodPic = null;
          } else {
            _tmpVodPic = _stmt.getText(_columnIndexOfVodPic);
          }
          final int _tmpEpisodeIndex;
          _tmpEpisodeIndex = (int) (_stmt.getLong(_columnIndexOfEpisodeIndex));
          final String _tmpEpisodeName;
          if (_stmt.isNull(_columnIndexOfEpisodeName)) {
            _tmpEpisodeName = null;
          } else {
            _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName);
          }
          final String _tmpSourceCode;
          if (_stmt.isNull(_columnIndexOfSourceCode)) {
            _tmpSourceCode = null;
          } else {
            _tmpSourceCode = _stmt.getText(_columnIndexOfSourceCode);
          }
          final long _tmpPlayProgress;
          _tmpPlayProgress = _stmt.getLong(_columnIndexOfPlayProgress);
          final long _tmpTotalProgress;
          _tmpTotalProgress = _stmt.getLong(_columnIndexOfTotalProgress);
          final long _tmpCreateTime;
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime);
          final long _tmpUpdateTime;
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime);
          _result = new PlayerHistory(_tmpId,_tmpVodId,_tmpTypeId,_tmpFlag,_tmpVodName,_tmpVodPic,_tmpEpisodeIndex,_tmpEpisodeName,_tmpSourceCode,_tmpPlayProgress,_tmpTotalProgress,_tmpCreateTime,_tmpUpdateTime);
        } else {
          // No row with this id gives null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteHistoryByVodId(final int vodId, final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM play_history WHERE vodId = ?";
    // Runs writable and in a transaction, like the inserts and updates.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, vodId);
        // step executes the DELETE and must run before counting, since getTotalChangedRows reports
        // the rows changed by the last statement on this connection, for example 2 when two rows
        // shared the vodId or 0 when none did.
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteHistoryById(final int id, final Continuation<? super Integer> $completion) {
    final String _sql = "DELETE FROM play_history WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
        // Returns the number of deleted rows, 0 when no row had this id.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAllHistories(final Continuation<? super Unit> $completion) {
    // Empties the whole table; unlike the other deletes, this returns Unit, so callers get no
    // count of removed rows.
    final String _sql = "DELETE FROM play_history";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Empty because every mapped column is bound and read as a plain long or text value, so no type
  // converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
