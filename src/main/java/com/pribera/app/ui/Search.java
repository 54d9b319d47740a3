/*
 * Collects a product name and an optional date range and checks the dates. It then opens
 * HomepageIndex with the trimmed values as extras and closes itself; an empty field is passed on
 * as an empty string.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.util.StringUtils;

/**
 * 作品搜索：作品名、开始日期、结束日期
 */
public class Search extends AppCompatActivity {
    /**
     * Checks only the yyyy-MM-dd shape, so a value such as 2020-13-40 still matches.
     */
    private static final String DATE_REGEX = "\\d{4}-\\d{2}-\\d{2}";

    private EditText productName, startDate, endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Search.this.finish();
            }
        });

        productName = (EditText) findViewById(R.id.productName);
        startDate = (EditText) findViewById(R.id.startDate);
        endDate = (EditText) findViewById(R.id.endDate);

        Button search = (Button) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = productName.getText().toString().trim();
                String start = startDate.getText().toString().trim();
                String end = endDate.getText().toString().trim();
                // Each date is checked only when it is filled in, and one badly formed date stops
                // the search with a toast.
                if ((!StringUtils.isEmpty(start) && !start.matches(DATE_REGEX))
                        || (!StringUtils.isEmpty(end) && !end.matches(DATE_REGEX))) {
                    Toast.makeText(Search.this, "日期格式为yyyy-MM-dd", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A plain text comparison orders the dates correctly only because both already
                // match the fixed-width pattern: "2021-03-01" sorts after "2021-02-28" as text
                // too.
                if (!StringUtils.isEmpty(start) && !StringUtils.isEmpty(end) && start.compareTo(end) > 0) {
                    Toast.makeText(Search.this, "开始日期不能晚于结束日期", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Search.this, HomepageIndex.class);
                intent.putExtra("id", 1);
                intent.putExtra("productName", name);
                intent.putExtra("startDate", start);
                intent.putExtra("endDate", end);
                // If a HomepageIndex is already in the task, the screens above it are cleared
                // instead of a new copy being stacked on top; finish() also removes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Search.this.finish();
            }
        });
    }
}
