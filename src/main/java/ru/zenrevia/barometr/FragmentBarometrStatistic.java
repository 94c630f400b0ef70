/*
 * Shows barometer statistics in the activity's DrawView. On every resume it creates a pending
 * result for TASK_CODE_BAROMTR_STATISTIC and starts bar_Service with an all-data query and that
 * pending intent, then redraws the view at once. Replies handled in onActivityResult pass the full
 * data set or a current row to the DrawView.
 */
package ru.zenrevia.barometr;

import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentBarometrStatistic extends Fragment {
    private DrawView mDrawView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_barometr_statisc, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is looked up on the activity on every resume. onActivityResult dereferences
        // mDrawView, so it depends on onResume having run first.
        mDrawView = (DrawView) getActivity().findViewById(R.id.drawview);

        // TASK_CODE_BAROMTR_STATISTIC sends the service reply back to onActivityResult.
        PendingIntent pi_all=getActivity().createPendingResult(StartActyvity.TASK_CODE_BAROMTR_STATISTIC, new Intent(), 0);
        // If no pending result can be created, no query is sent, but the view is still redrawn.
        if(pi_all != null) {
            // Запустим сервис запроса всех данных
            Intent intent_all =
                    new Intent(getActivity(), bar_Service.class)
                            .putExtra(FragmentDataList.PARAM_QUERY, FragmentDataList.STATUS_GET_ALL_DATA)
                            .putExtra(FragmentDataList.PARAM_PINTENT, pi_all);
            getActivity().startService(intent_all);
        }

        // This runs right after the service starts, before any reply arrives, so it draws whatever
        // data the view already holds.
        mDrawView.Redraw();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The service's result code sets the payload: STATUS_GET_ALL_DATA is the full data set,
        // STATUS_GET_LAST_DATA is one current row.
        switch (resultCode){
            case FragmentDataList.STATUS_GET_ALL_DATA: {
                String mData[] = data.getStringArrayExtra(FragmentDataList.PARAM_RESULT);
                // firstShow defaults to 0 when the reply carries no last-id extra.
                int firstShow = data.getIntExtra(FragmentDataList.PARAM_RESULT_LAST_ID, 0);
                this.mDrawView.SetData(mData,firstShow);
            }
            break;
            case FragmentDataList.STATUS_GET_LAST_DATA: {
                String mData = data.getStringExtra(FragmentDataList.PARAM_RESULT);
                // The single result string is parsed into one RowData.
                RowData curData = new RowData(mData);
                mDrawView.SetCurData(curData);
            }
            break;
        }
    }
}
