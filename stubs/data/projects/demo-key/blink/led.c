int led_count(void) {
	return 4;
}
