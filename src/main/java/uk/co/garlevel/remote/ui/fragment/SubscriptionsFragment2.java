package uk.co.garlevel.remote.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.n;

import java.util.List;

import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.adapter.ChannelAdapter;

/**
 * Hosts a CollectionsFragment2, refreshes subscriptions from the account, and forwards search text
 * to that child's adapter.
 */
public class SubscriptionsFragment2 extends Fragment {

  /**
   * Created once per instance. It is added to the frame in a(View, Bundle), and refresh and
   * filtering reach it through this field.
   */
  private CollectionsFragment2 subsFragment = new CollectionsFragment2();
  private ProgressDialog progressDialog;

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.subs_fragment_layout, container, false);
  }

  @Override
  public boolean b(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.action_refresh) {
      if (q() instanceof MenuActivity) {
        // The refresh runs only when runWithAccount executes this action. The menu item counts as
        // handled either way.
        MenuActivity.PendingAction pendingAction = new MenuActivity.PendingAction() {
          @Override
          public void execute() {
            refreshSubscriptions();
          }
        };
        ((MenuActivity) q()).runWithAccount(pendingAction);
      }
      return true;
    } else {
      return super.b(item);
    }
  }

  @Override
  public void a(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_refresh, menu);
    MenuItem searchItem = menu.findItem(R.id.search_filter);
    SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setOnQueryTextListener(new SearchView.m() {
      @Override
      public boolean a(String s) {
        // The instanceof check also skips filtering while the child has no ChannelAdapter set.
        if (subsFragment != null && subsFragment.w0() instanceof ChannelAdapter) {
          ChannelAdapter adapter = (ChannelAdapter) subsFragment.w0();
          if (adapter != null) {
            adapter.getFilter().filter(s);
          }
        }
        return true;
      }

      @Override
      public boolean b(String s) {
        return false;
      }
    });
  }

  @Override
  public void a(View view, Bundle savedInstanceState) {
    h(true);
    androidx.appcompat.app.a actionBar = null;
    if (q() != null) {
      actionBar = ((androidx.appcompat.app.d_2) q()).l();
    }
    if (actionBar != null) {
      actionBar.a(b(R.string.Subscriptions));
    }
    // Built once per view and reused for every refresh; progress is reset to zero before each
    // show.
    progressDialog = new ProgressDialog(x());
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMessage("Fetching Subscriptions...");
    progressDialog.setCanceledOnTouchOutside(false);
    TextView lastUpdated = (TextView) view.findViewById(R.id.sub_last_updated);
    if (q() != null) {
      lastUpdated.setText(String.format("Last refreshed: %s", AppData.getSubscriptionsRefreshTime(q())));
    }
    n fm = w().a();
    // Create the initial fragment
    fm.a(R.id.sub_list_fragment_frame, subsFragment);
    // Commit the initial fragments
    fm.a();
  }

  private void refreshSubscriptions() {
    // Without a credential there is no refresh and no dialog.
    if (AppData.getCredentialOrFallback(x()) == null) {
      return;
    }
    progressDialog.setProgress(0);
    progressDialog.setSecondaryProgress(0);
    progressDialog.show();
    final RemoteFetchTask task = new RemoteFetchTask(
        AppData.getCredentialOrFallback(q()),
        new RemoteFetchTask.PlaylistDetailsLoader(progressDialog, new ResultCallback<List<Subscription>>() {
          @Override
          public void onResult(List<Subscription> result) {
            // Results are cached only while x() is non-null. refreshChannels below reloads from
            // that cache, so it must come after the write.
            if (x() != null) {
              AppData.cacheSubscriptions(x(), result);
              AppData.storeSubscriptionNames(x(), result);
            }
            TextView lastUpdated;
            // The text view may be gone when results arrive; that case is only logged.
            try {
              lastUpdated = (TextView) q().findViewById(R.id.sub_last_updated);
              lastUpdated.setText(String.format("Last refreshed: %s", AppData.getSubscriptionsRefreshTime(x())));
            } catch (NullPointerException e) {
              e.printStackTrace();
            }
            subsFragment.refreshChannels();
            progressDialog.hide();
          }

          @Override
          public void onError(e.b.b.a.c.d.a.b.a.d_2 error) {
            if (q() != null) {
              // Hiding is posted to the UI thread.
              q().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressDialog.hide();
                }
              });
            }
            AppData.logError("Need token again");
            a(error.a(), 1000);
          }
        }));
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    // Cancelling the dialog cancels the task and allows interrupting its thread.
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        task.cancel(true);
      }
    });
  }

  @Override
  public void e0() {
    super.e0();
    List<Subscription> subscriptions = AppData.getSubscriptions(x());
    // Refreshes automatically only when the cached list exists and is empty; a null list skips the
    // refresh.
    if (subscriptions != null && subscriptions.size() == 0) {
      refreshSubscriptions();
    }
  }
}
