package com.evribex.md;

public class DetectorActivity extends ITreasureHunterActivity {
}
