/*
 * Collects photos for an order and uploads them together. `files` is the path list shared with
 * `OrderPhotoAdapter`. Tapping the trailing grid cell opens the camera or the gallery, and the
 * result lands in `onActivityResult` as a local file path. Tapping a photo offers to delete it.
 * The OK button posts every path along with the order number, and the screen finishes with result
 * 1 only when the server reports `IsSuccess`.
 */
package cn.vellara.driverapp.order.servicingorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.vellara.driverapp.BaseActivity;
import cn.vellara.driverapp.R;
import cn.vellara.driverapp.common.Urls;
import cn.vellara.driverapp.utils.DLog;
import cn.vellara.driverapp.utils.FileUtils;
import cn.vellara.driverapp.utils.http.HttpException;
import cn.vellara.driverapp.utils.http.HttpRequest;
import cn.vellara.driverapp.utils.http.JSONObjectCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class OrderPhotoUploadActivity extends BaseActivity {

    GridView gridView;
    OrderPhotoAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so adding or removing here changes the grid
     * after `notifyDataSetChanged`.
     */
    List<String> files = new ArrayList<>();
    String orderno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_photo_upload);

        orderno = getIntent().getStringExtra("orderno");
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new OrderPhotoAdapter(this);
        adapter.setData(files);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With n photos the upload cell sits at position n, matching the adapter's count
                // of n+1.
                if (position == files.size()) {
                    showImageChooseDialog();
                } else {
                    showDelImageDialog(position);
                }
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (files.size() == 0) {
                    showMessageDialog(getString(R.string.please_choose_photo_first));
                    return;
                }

                showProgressDialog();
                // The order number travels as a URL parameter while the photos go as file parts
                // built from their paths.
                HttpRequest.post(Urls.UploadOrderImageUrl)
                        .addUrlParameter("orderno", orderno)
                        .addFilesParamer(files)
                        .build().enqueue(new JSONObjectCallback() {
                            @Override
                            public void onResponse(Call call, JSONObject json, Response response) {
                                if (json.optBoolean("IsSuccess")) {
                                    dissmissProgressDialog();
                                    setResult(1);
                                    finish();
                                } else {
                                    // On a reported failure the screen stays open with its photos,
                                    // so the user can retry.
                                    showApiErrorDialog(json.optString("Message"));
                                    dissmissProgressDialog();
                                }
                            }

                            @Override
                            public void onException(Call call, HttpException e) {
                                super.onException(call, e);
                                dissmissProgressDialog();
                            }
                        });
            }
        });
    }

    private void showDelImageDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_photo);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes by index; the index is the grid position captured when the dialog
                // opened.
                files.remove(position);
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private void showImageChooseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_image);
        builder.setPositiveButton(R.string.take_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 0 marks a camera capture, and `onActivityResult` reads its bitmap
                // from the "data" extra.
                startActivityForResult(intent, 0);
            }
        });

        builder.setNegativeButton(R.string.choose_from_album, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 marks a gallery pick, whose result carries a content URI instead
                // of a bitmap.
                startActivityForResult(intent, 1);
            }
        });

        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:  // take a picture
                if (resultCode == RESULT_OK) {
                    // Without an output URI the camera returns only an in-memory bitmap under
                    // "data", so it is written to a file here for upload.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    File file = null;
                    try {
                        file = FileUtils.createTempFile();
                        // The try-with-resources closes the stream even if compression throws; the
                        // outer catch then logs the error, and no path is added.
                        try (FileOutputStream fout = new FileOutputStream(file)) {
                            // JPEG at quality 80 trades some size for detail; the path is recorded
                            // only after the write succeeds.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
                            fout.flush();
                        }
                        files.add(file.getAbsolutePath());
                    } catch (IOException e) {
                        DLog.e(e.toString());
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case 1:  // photo album
                if (resultCode == RESULT_OK) {
                    // The picked image is copied into a local file so that uploads work from a
                    // plain file path rather than a content URI.
                    File file = FileUtils.saveToRandomFile(this, data.getData());
                    files.add(file.getAbsolutePath());
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
