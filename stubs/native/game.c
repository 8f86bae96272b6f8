int stand_in_placeholder;
