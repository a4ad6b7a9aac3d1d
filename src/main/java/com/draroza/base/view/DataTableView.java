/*
 * Builds a spreadsheet-like table from four TableLayouts placed in a RelativeLayout: a fixed
 * corner cell, a column header that scrolls horizontally, a row header column that scrolls
 * vertically, and a content grid that scrolls both ways. The RowItem given to the constructor
 * supplies the corner view and the column headers. Their measured widths are stored in
 * columnWidths and reused for every row that setRows adds later, so cells line up with their
 * headers. Paired sync scroll views mirror each other's offsets. After each build step, the
 * shorter of two matching rows is stretched to the taller one's height.
 */
package com.draroza.base.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;

import java.util.List;

public final class DataTableView extends RelativeLayout {
    Context context;
    TableLayout cornerTable;
    TableLayout headerTable;
    public TableLayout rowHeaderTable;
    public TableLayout contentTable;
    HorizontalScrollView headerScroll;
    HorizontalScrollView contentScroll;
    ScrollView rowHeaderScroll;
    ScrollView contentVerticalScroll;
    @NonNull
    final RowItem adapter;
    /**
     * Index 0 holds the corner (row header) width and indexes 1 to columnCount hold each header
     * cell's width, which is why the array is one longer than the column count.
     */
    final int[] columnWidths;

    public final String fileName = "TableMainLayout.java";

    public DataTableView(@NonNull Context context, @NonNull RowItem adapter) {
        super(context);
        this.adapter = adapter;
        this.columnWidths = new int[adapter.getColumnCount() + 1];   //row header

        this.context = context;
        //create widgets
        cornerTable = new TableLayout(this.context);
        headerTable = new TableLayout(this.context);
        rowHeaderTable = new TableLayout(this.context);
        contentTable = new TableLayout(this.context);

        headerScroll = new HorizontalSyncScrollView(this.context);
        contentScroll = new HorizontalSyncScrollView(this.context);

        rowHeaderScroll = new VerticalSyncScrollView(this.context);
        contentVerticalScroll = new VerticalSyncScrollView(this.context);

        cornerTable.setBackgroundColor(Color.GREEN);
        headerScroll.setBackgroundColor(Color.LTGRAY);

        //you'll need to identify each item to set relationships
        cornerTable.setId(1);
        headerScroll.setId(2);
        rowHeaderScroll.setId(3);
        contentVerticalScroll.setId(4);

        //the tags tell each synced scroll view which partner to scroll
        headerScroll.setTag("horizontal scroll view b");
        contentScroll.setTag("horizontal scroll view d");
        rowHeaderScroll.setTag("scroll view c");
        contentVerticalScroll.setTag("scroll view d");

        //include views within scroll views
        headerScroll.addView(headerTable);
        rowHeaderScroll.addView(rowHeaderTable);
        // The content table sits in a horizontal scroll nested inside a vertical scroll, so the
        // content can move both ways while each header follows only one axis.
        contentVerticalScroll.addView(contentScroll);
        contentScroll.addView(contentTable);

        //set the layout parameters and set the rules
        LayoutParams headerParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RIGHT_OF, cornerTable.getId());

        LayoutParams rowHeaderParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowHeaderParams.addRule(BELOW, cornerTable.getId());

        LayoutParams contentParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RIGHT_OF, rowHeaderScroll.getId());
        contentParams.addRule(BELOW, headerScroll.getId());

        //finally add the views to the main layout
        this.addView(cornerTable);
        this.addView(headerScroll, headerParams);
        this.addView(rowHeaderScroll, rowHeaderParams);
        this.addView(contentVerticalScroll, contentParams);

        this.setBackgroundColor(Color.WHITE);

        // The constructor's adapter acts as the header row: its row header view becomes the corner
        // cell and its cell views become the column titles.
        TableLayout tableLayout = this.cornerTable;
        TableRow tableRow = new TableRow(this.context);
        tableRow.addView(adapter.createRowHeaderView(this.context));
        tableLayout.addView(tableRow);

        this.headerTable.addView(createHeaderRow());

        TableRow rowCorner = (TableRow) this.cornerTable.getChildAt(0);
        TableRow rowHeader = (TableRow) this.headerTable.getChildAt(0);
        int heightCorner = measureHeight(rowCorner);
        int heightHeader = measureHeight(rowHeader);
        int heightMax = heightCorner >= heightHeader ? heightCorner : heightHeader;
        // Only the shorter of the corner and header rows is stretched. For example, a corner of 40
        // and a header of 56 leave the header at 56 and grow the corner to 56.
        setRowHeight(heightCorner >= heightHeader ? rowHeader : rowCorner, heightMax);
        // Widths are measured only after both header rows exist, because
        // getTableRowHeaderCellWidth reads child 0 of each table.
        getTableRowHeaderCellWidth();
    }

    @NonNull
    private TableRow createHeaderRow() {
        TableRow headerRow = new TableRow(context);
        int columnCount = adapter.getColumnCount();
        TableRow.LayoutParams tableRowParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 2-pixel left margin matches the one on content cells, so header and content columns
        // keep the same gaps.
        tableRowParam.setMargins(2, 0, 0, 0);
        for (int colIndex = 0; colIndex < columnCount; colIndex++) {
            View cell = adapter.createCellView(context, colIndex);
            cell.setLayoutParams(tableRowParam);
            headerRow.addView(cell);
        }
        return headerRow;
    }

    public final void setRows(List<RowItem> rows) {
        for (int anInt : this.columnWidths) {
            new StringBuilder().append(anInt);
        }

        // Rows are appended to any added earlier, and every call re-syncs the heights of all rows,
        // not only the new ones.
        for (RowItem row : rows) {
            TableRow rowHeader = createRowHeader(row);
            TableRow rowContent = createRowContent(row);
            rowHeader.setBackgroundColor(Color.LTGRAY);
            rowContent.setBackgroundColor(Color.LTGRAY);
            this.rowHeaderTable.addView(rowHeader);
            this.contentTable.addView(rowContent);
        }
        syncRowHeights();
    }

    @NonNull
    private TableRow createRowHeader(RowItem row) {

        // -1 is MATCH_PARENT. The width is the measured corner width so row headers line up with
        // the corner cell, and the 2-pixel top margin matches the content cells.
        TableRow.LayoutParams rowHeader = new TableRow.LayoutParams(columnWidths[0], TableRow.LayoutParams.MATCH_PARENT);
        rowHeader.setMargins(0, 2, 0, 0);
        TableRow rowHeaderTable = new TableRow(context);
        rowHeaderTable.addView(row.createRowHeaderView(context), rowHeader);
        return rowHeaderTable;
    }

    @NonNull
    private TableRow createRowContent(RowItem row) {
        TableRow rowContentTable = new TableRow(this.context);
        // The column count comes from the header row, not from row.getColumnCount(), so every row
        // gets exactly one cell per header column.
        int columnCount = ((TableRow) this.headerTable.getChildAt(0)).getChildCount();

        for (int colIndex = 0; colIndex < columnCount; ++colIndex) {
            // colIndex + 1 skips the corner width stored at index 0.
            TableRow.LayoutParams cellRowContent = new TableRow.LayoutParams(this.columnWidths[colIndex + 1], TableRow.LayoutParams.MATCH_PARENT);
            cellRowContent.setMargins(2, 2, 0, 0);
            View cell = row.createCellView(this.context, colIndex);
            rowContentTable.addView(cell, cellRowContent);
        }
        return rowContentTable;
    }

    final void getTableRowHeaderCellWidth() {
        int rowHeaderLeftCount = ((TableRow) this.cornerTable.getChildAt(0)).getChildCount();
        int rowHeaderCount = ((TableRow) this.headerTable.getChildAt(0)).getChildCount();
        // With one corner cell and five header cells this is 6, matching the length of
        // columnWidths. Index 0 is read from the corner row and index i from header cell i - 1.
        int rowAllHeaderCount = rowHeaderLeftCount + rowHeaderCount;

        //画面初始化顶部x轴长度
        for (int columnIndex = 0; columnIndex < rowAllHeaderCount; ++columnIndex) {
            if (columnIndex == 0) {
                this.columnWidths[columnIndex] = measureWidth(((TableRow) this.cornerTable.getChildAt(0)).getChildAt(columnIndex));
            } else {
                //x轴的长度
                this.columnWidths[columnIndex] = measureWidth(((TableRow) this.headerTable.getChildAt(0)).getChildAt(columnIndex - 1));
            }
        }
    }

    private void syncRowHeights() {
        int rowHeaderCount = this.rowHeaderTable.getChildCount();

        // Rows are paired by index, so rowHeaderTable and contentTable must hold the same number
        // of rows; setRows keeps this by adding them together.
        for (int rowIndex = 0; rowIndex < rowHeaderCount; ++rowIndex) {
            TableRow rowHeader = (TableRow) this.rowHeaderTable.getChildAt(rowIndex);
            TableRow rowContent = (TableRow) this.contentTable.getChildAt(rowIndex);
            int heightHeader = measureHeight(rowHeader);
            int heightContent = measureHeight(rowContent);
            // The shorter row is stretched to the taller one's height. For example, a header of 40
            // and content of 60 grow the header row to 60. On a tie, the content row is given the
            // height it already has.
            TableRow rowHeaderLast = heightHeader >= heightContent ? rowContent : rowHeader;
            int heightLast = heightHeader <= heightContent ? heightContent : heightHeader;
            setRowHeight(rowHeaderLast, heightLast);
        }
    }

    final class VerticalSyncScrollView extends ScrollView {
        public VerticalSyncScrollView(Context context) {
            super(context);
        }

        @Override
        protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
            String tag = (String) this.getTag();
            // Whichever view moved pushes its offset to its partner: the row header drives the
            // content's vertical scroll and the content drives the row header. Only the vertical
            // offset t is copied.
            if (tag.equalsIgnoreCase("scroll view c")) {
                contentVerticalScroll.scrollTo(0, t);
            } else {
                rowHeaderScroll.scrollTo(0, t);
            }
        }
    }

    final class HorizontalSyncScrollView extends HorizontalScrollView {
        public HorizontalSyncScrollView(Context context) {
            super(context);
        }

        @Override
        protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
            String tag = (String) this.getTag();
            // The same pairing works horizontally: the column header and the content grid copy
            // each other's horizontal offset l.
            if (tag.equalsIgnoreCase("horizontal scroll view b")) {
                contentScroll.scrollTo(l, 0);
            } else {
                headerScroll.scrollTo(l, 0);
            }
        }
    }

    private static void setRowHeight(@NonNull TableRow row, int heightMax) {
        int cellCount = row.getChildCount();
        // A single-cell row sets that cell's height to heightMax minus its vertical margins; with
        // heightMax 60 and a top margin of 2, the cell becomes 58.
        if (row.getChildCount() == 1) {
            //长度保留，高度撑开
            TableRow.LayoutParams params = (TableRow.LayoutParams) row.getChildAt(0).getLayoutParams();
            params.height = heightMax - (params.bottomMargin + params.topMargin);
        } else {
            for (int cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
                TableRow.LayoutParams param = (TableRow.LayoutParams) row.getChildAt(cellIndex).getLayoutParams();
                // In a multi-cell row only the first cell that is not the tallest is resized, and
                // then the loop stops.
                if (!isTallestCell(row, cellIndex)) {
                    //长度保留，高度撑开
                    param.height = heightMax - (param.bottomMargin + param.topMargin);
                    break;
                }
            }
        }
    }

    private static boolean isTallestCell(@NonNull TableRow row, int cellIndex) {
        int cellCount = row.getChildCount();
        int maxCellHeight = 0;
        int maxCellIndex = -1;
        // The comparison is strict, so on equal heights the lowest index counts as tallest. If
        // every cell measures 0, the index stays -1 and no cell counts as tallest.
        for (int i = 0; i < cellCount; i++) {
            View view = row.getChildAt(i);
            int height = measureHeight(view);
            if (maxCellHeight < height) {
                maxCellHeight = height;
                maxCellIndex = i;
            }
        }
        return maxCellIndex == cellIndex;
    }

    private static int measureHeight(@NonNull View view) {
        // A measure spec of 0 is UNSPECIFIED with size 0, so the view reports its natural size
        // whatever the current layout.
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }

    private static int measureWidth(@NonNull View view) {
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }
}
