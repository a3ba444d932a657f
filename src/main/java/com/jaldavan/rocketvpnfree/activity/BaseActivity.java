/*
 * Shared base for the app's activities; it adds nothing beyond AppCompatActivity.
 */
package com.jaldavan.rocketvpnfree.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {}
