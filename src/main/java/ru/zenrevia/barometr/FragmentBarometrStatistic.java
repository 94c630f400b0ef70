package ru.zenrevia.barometr;

import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows barometer history; the data arrives asynchronously from bar_Service through a pending
 * result.
 */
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
        // The view is looked up in the activity, so the layout must already be attached by
        // onResume.
        mDrawView = (DrawView) getActivity().findViewById(R.id.drawview);

        // Request code 1 sends the service reply back to onActivityResult.
        PendingIntent pi_all=getActivity().createPendingResult(1, new Intent(), 0);
        if(pi_all != null) {
            // Запустим сервис запроса всех данных
            Intent intent_all =
                    new Intent(getActivity(), bar_Service.class)
                            .putExtra("query", 200)
                            .putExtra("pendingIntent", pi_all);
            getActivity().startService(intent_all);
        }

        mDrawView.Redraw();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The service's result code sets the payload: 200 is the full data set, 100 is one current
        // row.
        switch (resultCode){
            case 200: {
                String mData[] = data.getStringArrayExtra("result");
                int firstShow = data.getIntExtra("result_last_is", 0);
                // Data is passed here after the first Redraw in onResume has already run.
                this.mDrawView.SetData(mData,firstShow);
            }
            break;
            case 100: {
                String mData = data.getStringExtra("result");
                RowData curData = new RowData(mData);
                mDrawView.SetCurData(curData);
            }
            break;
        }
    }
}
