package com.evribex.md;

public class ScanActivity extends ITreasureHunterActivity {
}
