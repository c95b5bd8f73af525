/*
 * Hosts CollectionsFragment2 in a child frame and adds a title, a last-refreshed line, a refresh
 * action and a search box that filters the child's ChannelAdapter. A refresh starts from the menu
 * through MenuActivity.runWithAccount, or from onResume when the stored list is empty. It shows a
 * progress dialog and runs a RemoteFetchTask with a PlaylistDetailsLoader. On success the result
 * is cached in AppData, the timestamp is updated and the child reloads its channels from that
 * cache; an auth error hides the dialog and starts the intent carried by the error.
 */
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
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import app.youtube.task.RemoteFetchTask;
import app.youtube.task.ResultCallback;
import app.log.AppData;
import uk.co.garlevel.remote.R;
import uk.co.garlevel.remote.database.Subscription;
import uk.co.garlevel.remote.ui.MenuActivity;
import uk.co.garlevel.remote.ui.adapter.ChannelAdapter;

public class SubscriptionsFragment2 extends Fragment {

  /**
   * Created once per instance. It is added to the frame in onViewCreated, and refresh and
   * filtering reach it through this field.
   */
  private CollectionsFragment2 subsFragment = new CollectionsFragment2();
  /**
   * Built in onViewCreated and reused for every refresh, so refreshSubscriptions must not run
   * before the view exists; onResume follows onViewCreated, so its call is in order.
   */
  private ProgressDialog progressDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.subs_fragment_layout, container, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Outside a MenuActivity the tap is still consumed, but no refresh runs.
    if (itemId == R.id.action_refresh) {
      if (getActivity() instanceof MenuActivity) {
        MenuActivity.PendingAction pendingAction = new MenuActivity.PendingAction() {
          @Override
          public void execute() {
            refreshSubscriptions();
          }
        };
        ((MenuActivity) getActivity()).runWithAccount(pendingAction);
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_refresh, menu);
    MenuItem searchItem = menu.findItem(R.id.search_filter);
    SearchView searchView = (SearchView) searchItem.getActionView();
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String query) {
        // The adapter is looked up on every keystroke, because the child builds it only in its own
        // onCreate; before that, the text is ignored.
        if (subsFragment != null && subsFragment.getListAdapter() instanceof ChannelAdapter) {
          ChannelAdapter adapter = (ChannelAdapter) subsFragment.getListAdapter();
          if (adapter != null) {
            adapter.getFilter().filter(query);
          }
        }
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        return false;
      }
    });
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Turns the options menu on so the refresh and search items are shown for this fragment.
    setHasOptionsMenu(true);
    androidx.appcompat.app.ActionBar actionBar = null;
    if (getActivity() != null) {
      actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }
    if (actionBar != null) {
      actionBar.setTitle(getString(R.string.Subscriptions));
    }
    progressDialog = new ProgressDialog(getContext());
    // The dialog is handed to PlaylistDetailsLoader, and each refresh zeroes both bars before
    // showing it.
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMessage("Fetching Subscriptions...");
    // Outside taps cannot dismiss it, but a back-press still cancels it and reaches the listener
    // set in refreshSubscriptions, which cancels the task.
    progressDialog.setCanceledOnTouchOutside(false);
    TextView lastUpdated = view.findViewById(R.id.sub_last_updated);
    if (getActivity() != null) {
      lastUpdated.setText(String.format("Last refreshed: %s", AppData.getSubscriptionsRefreshTime(getActivity())));
    }
    // Uses the child fragment manager, so the list's lifecycle follows this fragment. Replace
    // swaps any fragment already in the frame for subsFragment instead of stacking a second one.
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    // Create the initial fragment
    transaction.replace(R.id.sub_list_fragment_frame, subsFragment);
    // Commit the initial fragments
    transaction.commit();
  }

  private void refreshSubscriptions() {
    // Without a credential nothing happens at all: no dialog and no fetch.
    if (AppData.getCredentialOrFallback(getContext()) == null) {
      return;
    }
    progressDialog.setProgress(0);
    progressDialog.setSecondaryProgress(0);
    progressDialog.show();
    final RemoteFetchTask task = new RemoteFetchTask(
        AppData.getCredentialOrFallback(getActivity()),
        new RemoteFetchTask.PlaylistDetailsLoader(progressDialog, new ResultCallback<List<Subscription>>() {
          /** Set by onError: the list that follows is incomplete and is not stored. */
          private boolean failed;

          @Override
          public void onResult(List<Subscription> result) {
            // Results are cached only while getContext() is non-null and the fetch did not fail.
            // refreshChannels below reloads from that cache, so it must come after the write.
            if (getContext() != null && !failed) {
              AppData.cacheSubscriptions(getContext(), result);
              AppData.storeSubscriptionNames(getContext(), result);
            }
            TextView lastUpdated;
            try {
              // If the activity is gone, the NullPointerException is caught and printed, so the
              // channel reload and the dialog hide below still run.
              lastUpdated = getActivity().findViewById(R.id.sub_last_updated);
              lastUpdated.setText(String.format("Last refreshed: %s", AppData.getSubscriptionsRefreshTime(getContext())));
            } catch (NullPointerException e) {
              e.printStackTrace();
            }
            subsFragment.refreshChannels();
            progressDialog.hide();
          }

          @Override
          public void onError(com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException error) {
            failed = true;
            if (getActivity() != null) {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressDialog.hide();
                }
              });
            }
            AppData.logError("Need token again");
            // Starts the recovery screen carried by the exception, so the user can grant access
            // again.
            startActivityForResult(error.getIntent(), 1000);
          }
        }));
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    // The dialog is shared, so this replaces the cancel listener left by any earlier refresh and
    // binds cancel to the current task.
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Passing true allows the worker thread to be interrupted.
        task.cancel(true);
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    List<Subscription> subscriptions = AppData.getSubscriptions(getContext());
    // Only an empty stored list triggers an automatic fetch; a null or non-empty list does not.
    if (subscriptions != null && subscriptions.size() == 0) {
      refreshSubscriptions();
    }
  }
}
