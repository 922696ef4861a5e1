package com.evribex.md;

public class QuickScanActivity extends ITreasureHunterActivity {
}
