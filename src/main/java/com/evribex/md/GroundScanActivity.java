package com.evribex.md;

public class GroundScanActivity extends ITreasureHunterActivity {
}
