/*
 * Keeps the in-memory list of map tiles and schedules their image downloads on a fixed pool of
 * REQUEST_LIMIT threads. Callers look tiles up with get and add them with put, which also queues
 * tiles that still lack an image. They then call request, which submits each queued tile's
 * download thread to the pool and records its Future in threadList, so remove, removeNotExist and
 * endService can cancel it. Finished downloads come back through finishImageDownload and are
 * passed to the single TileCacheListener unless the tile is marked ignored. put, removeAll,
 * removeNotExist, request and endService lock the cache list before touching the shared lists, and
 * destroy shuts the pool down and empties everything.
 */
package caldavo.devcomponent.ga_android.tile;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

public class TileCache implements Tile.TileListener, Destroyable
{
    /**
     * Fixed pool created in the constructor; only destroy shuts it down.
     */
    private ExecutorService executor = null;
    /**
     * Every tile the cache knows about; get matches entries by level, row and column, put matches
     * them by equals.
     */
    ArrayList<Tile> cache = new ArrayList<Tile>();
    /**
     * Tiles waiting for request to submit their download; request drains it from the end, so the
     * most recently put tile starts first.
     */
    private ArrayList<Tile>	queue = new ArrayList<Tile>();
    /**
     * Future of each submitted download, keyed by tile, so a removed tile's download can be
     * cancelled with interruption.
     */
    private HashMap<Tile, Future<?>> threadList = new HashMap<Tile, Future<?>>();
    private TileCacheListener		listener = null;
    long limitSize = 8589934592L;
    /**
     * Size of the thread pool, so at most this many downloads run at once; it is read only in the
     * constructor, so changing it later does not resize the pool.
     */
    int REQUEST_LIMIT =8;

    TileCache()
    {
        //タイル同時ダウンロード数の変更がしたい場合、REQUEST_LIMIT変更
        executor = Executors.newFixedThreadPool(REQUEST_LIMIT);
        //メモリー保持量の制限を変更したい場合
        limitSize = 50;
    }

    void setTileCacheListener(TileCacheListener listener)
    {
        this.listener = listener;
    }

    Tile get(int level, int row, int column)
    {
        return this.get(level, row, column, true);
    }

    /**
     * Linear search without locking. A hit clears ignore and refreshes retainTime, so a tile asked
     * for again is no longer skipped by request or finishImageDownload. A miss returns null, or a
     * new Tile when isNewCreate is true, but that tile is not added; the caller must put it.
     */
    Tile get(int level, int row, int column, boolean isNewCreate)
    {
        Tile tile = null;

        Iterator iteratorTile = cache.iterator();
        while (iteratorTile.hasNext())
        {
            tile = (Tile) iteratorTile.next();
            if (tile.level == level && tile.row == row && tile.column == column)
            {
                tile.ignore = false;
                tile.retainTime = System.currentTimeMillis();
                break;
            }
            // Reset so that a loop ending without a match leaves null rather than the last tile
            // examined.
            tile = null;
        }

        if (tile == null && isNewCreate)
        {
            tile = new Tile(level, row, column);
        }

        return tile;
    }

    void put(Tile tile)
    {
        synchronized (this.cache)
        {
            // A duplicate put neither adds a second entry nor a second queue slot; a tile is
            // queued only when it has no image yet and its response type is Still.
            if (contains(tile) == false)
            {
                cache.add(tile);
            }
            if(tile.tileImage == null && tile.getResponseType() ==Tile.ResponseType.Still && queue.contains(tile)==false)
            {
                queue.add(tile);
            }
        }
    }

    void removeAll()
    {
        synchronized (this.cache)
        {
            int size = cache.size();
            // Walks backwards because remove deletes from cache, which keeps the indices of the
            // tiles not yet visited valid.
            for (int i = size - 1; i >= 0; i--)
            {
                remove(cache.get(i));
            }
            cache.clear();
        }
    }

    /**
     * Cancels and destroys every cached tile not found by equals in alTile; an empty alTile
     * empties the cache.
     */
    void removeNotExist(ArrayList<Tile> alTile)
    {
        synchronized (this.cache)
        {
            int count = cache.size();
            for (int i = count - 1; i >= 0; i--)
            {
                Tile tile = cache.get(i);
                if (alTile.contains(tile) == false)
                {
                    remove(tile);
                }
            }

        }
    }

    boolean request()throws InterruptedException
    {
        //ダウンロードの同時リクエスト する
        synchronized(this.cache) {
            // Ignored tiles and tiles without a thread are simply dropped from the queue. The
            // cache registers itself as listener before submitting, so completion reaches
            // finishImageDownload. If a tile already has a Future in threadList, the older one
            // stays recorded. The method returns false in every case.
            while (queue.size() > 0)
            {
                Tile tile = queue.get(queue.size()-1);
                if(tile.ignore == false)
                {
                    Tile.TileThread thread = tile.getThread();
                    if(thread!=null)
                    {
                        tile.setTileListener(this);
                        Future<?> f = executor.submit(thread);
                        tile.loading = true;
                        if(threadList.containsKey(tile) == false)
                        {
                            threadList.put(tile, f);
                        }
                    }
                }
                queue.remove(tile);
            }
        }
        return false;
    }

    /**
     * For each tracked download still running, asks the tile to cancel itself, then cancels the
     * Future without interrupting it. The tiles stay cached; only the tracking map is cleared.
     */
    void endService()
    {
        synchronized (this.cache) {
            Iterator<Tile> iteratorTile = threadList.keySet().iterator();
            while (iteratorTile.hasNext()) {
                Tile tile = iteratorTile.next();
                Future<?> f = threadList.get(tile);
                if (f.isDone() == false) {
                    tile.cancel();
                }
                f.cancel(false);
            }
            threadList.clear();
        }
    }

    private boolean contains(Tile tile)
    {
        Iterator iteratorTile = cache.iterator();
        while (iteratorTile.hasNext())
        {
            if (((Tile) iteratorTile.next()).equals(tile))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the tile out of cache, queue and threadList before destroying it, interrupting any
     * running download. A DestroyFailedException is only printed, and the tile is already out of
     * every list by then.
     */
    private void remove(Tile tile)
    {
        if (tile != null)
        {
            try
            {
                cache.remove(tile);
                if(queue.contains(tile))
                    queue.remove(tile);
                if(threadList.containsKey(tile))
                {
                    threadList.get(tile).cancel(true);
                    threadList.remove(tile);
                }
                tile.destroy();
            } catch (DestroyFailedException e)
            {
                e.printStackTrace();
            }
        }
    }

    // <-- TileーListener
    @Override
    public void finishImageDownload(Tile tile, Drawable drawable)
    {
        if (tile.ignore == false)
        {
            // Local copy so that destroy nulling the field between the check and the call cannot
            // cause a NullPointerException.
            TileCacheListener listener = this.listener;
            if (listener != null)
            {
                listener.finishImageDownload(tile,drawable);
            }
        }
    }
    // TileーListener

    // <-- Destroyable interface
    @Override
    public void destroy() throws DestroyFailedException
    {
        // Cleared first so downloads that finish during shutdown are not forwarded.
        listener = null;
        synchronized(cache) {
            if (executor != null) {
                // shutdownNow interrupts running downloads; removeAll then cancels and destroys
                // each cached tile.
                executor.shutdownNow();
            }
        }
        removeAll();
    }

    @Override
    public boolean isDestroyed()
    {
        // Reports false even after destroy has run.
        return false;
    }
    // Destroyable interface

    // 内部インターフェース
    interface TileCacheListener
    {
        // 指定したタイルの画像のダウンロードが終了
        public abstract void finishImageDownload(Tile tile, Drawable image);
    }
}
